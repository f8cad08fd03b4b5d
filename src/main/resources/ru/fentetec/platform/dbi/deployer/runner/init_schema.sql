-- Objects that the generated scripts call; run by -init in the schema (search_path is set before).

-- Session id and user of the logging triggers: taken from the settings dbi.ses_id and dbi.usr when
-- the application sets them (set dbi.usr = '...'), else the backend pid and the session user.
CREATE OR REPLACE FUNCTION get_ses_id() RETURNS numeric LANGUAGE sql STABLE AS $$
  select coalesce(nullif(current_setting('dbi.ses_id', true), '')::numeric, pg_backend_pid())
$$;

CREATE OR REPLACE FUNCTION get_usr() RETURNS varchar LANGUAGE sql STABLE AS $$
  select coalesce(nullif(current_setting('dbi.usr', true), ''), session_user)::varchar
$$;

-- to_char(x) with one argument, as the logging triggers call it (text: a String id of a reference).
CREATE OR REPLACE FUNCTION to_char(numeric) RETURNS text LANGUAGE sql IMMUTABLE AS $$
  select $1::text
$$;

CREATE OR REPLACE FUNCTION to_char(text) RETURNS text LANGUAGE sql IMMUTABLE AS $$
  select $1
$$;

-- Audit journal written by logvals; one partition a month (-create_audit_partitions adds them).
CREATE TABLE IF NOT EXISTS audit_journal (
  id bigserial,
  log_date timestamp NOT NULL DEFAULT now(),
  obj_id varchar(128),
  audsid numeric,
  user_id varchar(70),
  qual varchar(700),
  base_id varchar(16),
  value varchar(4000),
  class_id varchar(16)
) PARTITION BY RANGE (log_date);

CREATE OR REPLACE FUNCTION logvals(obj_id varchar, audsid numeric, user_id varchar, qual varchar,
    base_id varchar, value varchar, c varchar) RETURNS void LANGUAGE sql
  SET search_path FROM CURRENT AS $$
  insert into audit_journal(obj_id, audsid, user_id, qual, base_id, value, class_id)
  values ($1, $2, $3, $4, $5, $6, $7)
$$;

-- Actions that a deploy with -postponed_actions_mode true stores instead of running them;
-- -postponed_actions_run runs them.
CREATE TABLE IF NOT EXISTS postponed_actions (
  id bigserial PRIMARY KEY,
  class_id varchar(16),
  qual varchar(700),
  index_name varchar(128),
  action_group varchar(64),
  action_type varchar(64),
  ddl text,
  created timestamp DEFAULT now()
);
