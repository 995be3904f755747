-- PostgreSQL schema that PostgresDirectSync writes to (re-runnable).
CREATE SCHEMA IF NOT EXISTS yoyang;

CREATE TABLE IF NOT EXISTS yoyang.members (
    member_id         bigserial PRIMARY KEY,
    rfid_uid          text UNIQUE NOT NULL,
    care_center       text,
    full_name         text,
    gender            text,
    birth_date        date,
    admission_date    date,
    cleaning_category text,
    remarks           text,
    guardian_name     text,
    guardian_contact  text
);

CREATE TABLE IF NOT EXISTS yoyang.table1_history (
    cleaning_id       bigserial PRIMARY KEY,
    member_id         bigint REFERENCES yoyang.members (member_id),
    "History_nfcid"   text,
    history_class     text,
    history_channel   int,
    history_time      timestamp,
    event_fingerprint text,
    history_name      text,
    history_gender    text
);

CREATE UNIQUE INDEX IF NOT EXISTS table1_history_event_fingerprint_key
    ON yoyang.table1_history (event_fingerprint) WHERE event_fingerprint IS NOT NULL;
