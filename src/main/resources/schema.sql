-- The bookkeeping tables that db-cleaner reads and empties. Each data table is made by whoever
-- writes the data, is listed by name in templates, and has a time_window_id column that refers
-- to time_windows.id.
CREATE TABLE templates (id serial PRIMARY KEY, table_name text NOT NULL);
-- end_time is in epoch milliseconds.
CREATE TABLE time_windows (id serial PRIMARY KEY, anomalous boolean NOT NULL, end_time bigint NOT NULL);
CREATE TABLE analized_units (id serial PRIMARY KEY);
