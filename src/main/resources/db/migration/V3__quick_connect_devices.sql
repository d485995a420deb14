CREATE TABLE IF NOT EXISTS quick_connect_devices (
    device_id VARCHAR(9) NOT NULL PRIMARY KEY,
    account_id CHAR(36) NOT NULL UNIQUE,
    pin_salt VARBINARY(32) NOT NULL,
    pin_hash VARBINARY(64) NOT NULL,
    updated_at BIGINT NOT NULL,
    CONSTRAINT fk_quick_connect_account FOREIGN KEY (account_id) REFERENCES accounts(id) ON DELETE CASCADE
);
