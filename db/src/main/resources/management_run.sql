-- Schema of database management_run (Derby). Apply with ij, connected with ;create=true.

CREATE TABLE PROPERTY (
    name VARCHAR(64) NOT NULL PRIMARY KEY,
    prop_value VARCHAR(256)
);

CREATE TABLE device_model (
    hw_id INT NOT NULL PRIMARY KEY,
    device_model VARCHAR(64),
    firmware_group VARCHAR(64)
);

CREATE TABLE device_group (
    group_id INT NOT NULL PRIMARY KEY
);

CREATE TABLE device (
    device_id INT NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    ap_id BIGINT,
    hw_id INT,
    serial_no VARCHAR(32),
    firmware_ver VARCHAR(32),
    wan_ip VARCHAR(64),
    lan_ip VARCHAR(64),
    mac_address VARCHAR(17) NOT NULL,
    server_name VARCHAR(128),
    last_connected TIMESTAMP,
    type INT DEFAULT 0,
    web_console_password VARCHAR(64),
    need_login INT DEFAULT 0,
    data_port INT DEFAULT 0,
    cmd_port INT DEFAULT 0,
    telnet_port INT DEFAULT 0,
    capbility INT DEFAULT 0,
    OWNER BIGINT DEFAULT 0,
    on_line INT DEFAULT 0,
    rssi INT DEFAULT 0,
    cellular_mode INT DEFAULT 0
);

CREATE VIEW DEVICE_MODEL_VIEW AS
    SELECT d.*, m.device_model, m.firmware_group
    FROM device d LEFT OUTER JOIN device_model m ON d.hw_id = m.hw_id;

CREATE VIEW DEVICE_GROUP_VIEW AS
    SELECT v.*, g.group_id
    FROM DEVICE_MODEL_VIEW v JOIN device_group g ON v.OWNER = g.group_id;

CREATE TABLE device_service (
    port_identify VARCHAR(64) NOT NULL PRIMARY KEY,
    mac_address VARCHAR(17) NOT NULL,
    serial_port_number INT DEFAULT 0,
    kind INT DEFAULT 0,
    status INT DEFAULT 0
);

CREATE TABLE service_forwarding (
    port_identify VARCHAR(64) NOT NULL PRIMARY KEY,
    mac_address VARCHAR(17) NOT NULL,
    unique_id INT DEFAULT 0,
    port INT DEFAULT 0,
    status INT DEFAULT 0
);
