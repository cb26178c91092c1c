/*
 * Preset header for the challenge request: it carries opcode GetChallenge_ID, version 1 and no
 * payload bytes.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.packet.OPCodeTCP;

public class GetChallenge extends FunHeader {
    public GetChallenge(){
        this.code = OPCodeTCP.GetChallenge_ID;
        this.version = 1;
        this.dataLength = 0;
    }
}
