package com.peldara.iw.dsci.header.tcp;

/**
 * A challenge request carries no payload, so its data length stays zero.
 */
public class GetChallenge extends FunHeader {
    public GetChallenge(){
        this.code = 0;
        this.version = 1;
        this.dataLength = 0;
    }
}
