ALTER TABLE account_devices ADD COLUMN IF NOT EXISTS agent_id VARCHAR(160) NULL;

CREATE UNIQUE INDEX IF NOT EXISTS ux_account_devices_agent_id ON account_devices(agent_id);
