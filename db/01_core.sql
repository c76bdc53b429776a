-- Koguja database schema, part 1: logins, congregations, access, persons, addresses,
-- relationships, groups, attributes and the lists.
--
-- Loaded by db/create.sh (as a PostgreSQL superuser, which owns every object) before db/02_*.sql.
--
-- Access model
--   A Koguja login is a PostgreSQL login role, member of the group role koguja_user. The users table holds
--   one row per login (username = role name) with the superuser flag. user_congregations gives a user a level
--   in a congregation: 0 read, 1 write, 2 admin. cong_person_access gives a congregation a level over a person
--   record (the person's own congregation gets 2 through set_person_cong; set_cong_person shares a person with
--   other congregations). A user's level over a person is the highest of least(user level in congregation,
--   congregation level over person). A Koguja superuser has level 2 everywhere.
--   The login is session_user: functions that write are SECURITY DEFINER, and inside them current_user is
--   the owner, so every check (and modified_by) uses session_user.

SET client_min_messages = warning;

--------------------------------------------------------------------------------------------------------------
-- Building blocks used by the other parts
--------------------------------------------------------------------------------------------------------------

CREATE TABLE nationalities (
	id serial PRIMARY KEY,
	name text NOT NULL UNIQUE,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);

CREATE TABLE religions (
	id serial PRIMARY KEY,
	name text NOT NULL UNIQUE,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);

CREATE TABLE deaneries (
	id serial PRIMARY KEY,
	name text NOT NULL
);

CREATE TABLE address (
	id serial PRIMARY KEY,
	country text,
	county text,
	city text,
	street text,
	house text,
	postcode text,
	phone text,
	comment text,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);

CREATE TABLE congregations (
	id serial PRIMARY KEY,
	name text NOT NULL,
	deanery_id integer REFERENCES deaneries(id),
	location text,
	email text,
	address_id integer REFERENCES address(id) ON DELETE SET NULL,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);

CREATE TABLE persons (
	id serial PRIMARY KEY,
	firstname text,
	lastname text,
	maiden_name text,
	code text,
	sex integer CHECK (sex IN (0, 1)),
	birthplace text,
	birthdate date,
	birthdate_fuzzy_end date,
	deathdate date,
	deathdate_fuzzy_end date,
	membercard text,
	marital_status integer,
	profession text,
	"e-mail" text,
	link text,
	phone text,
	nationality_id integer REFERENCES nationalities(id),
	religion_id integer REFERENCES religions(id),
	comment text,
	book text,
	page text,
	most_recent_address_id integer REFERENCES address(id) ON DELETE SET NULL,
	citizenship_id integer,
	is_fully_qualified boolean NOT NULL DEFAULT false,
	deleted boolean NOT NULL DEFAULT false,
	modified_comment text,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);

-- one row per login role
CREATE TABLE users (
	id serial PRIMARY KEY,
	username text NOT NULL UNIQUE,
	person_id integer REFERENCES persons(id) ON DELETE SET NULL,
	congregation_id integer REFERENCES congregations(id) ON DELETE SET NULL,	-- owner congregation
	is_superuser boolean NOT NULL DEFAULT false
);

-- a user's access level in a congregation: 0 read, 1 write, 2 admin
CREATE TABLE user_congregations (
	user_id integer NOT NULL REFERENCES users(id) ON DELETE CASCADE,
	congregation_id integer NOT NULL REFERENCES congregations(id) ON DELETE CASCADE,
	access_level integer NOT NULL CHECK (access_level BETWEEN 0 AND 2),
	PRIMARY KEY (user_id, congregation_id)
);

-- a person's membership of a congregation (current: end_date IS NULL)
CREATE TABLE congregations_members (
	id serial PRIMARY KEY,
	person_id integer NOT NULL REFERENCES persons(id) ON DELETE CASCADE,
	congregation_id integer NOT NULL REFERENCES congregations(id) ON DELETE CASCADE,
	start_date date NOT NULL DEFAULT current_date,
	end_date date
);
CREATE INDEX congregations_members_person ON congregations_members(person_id);

-- a congregation's access level over a person record: 0 read, 1 write, 2 admin
CREATE TABLE cong_person_access (
	congregation_id integer NOT NULL REFERENCES congregations(id) ON DELETE CASCADE,
	person_id integer NOT NULL REFERENCES persons(id) ON DELETE CASCADE,
	access_level integer NOT NULL CHECK (access_level BETWEEN 0 AND 2),
	PRIMARY KEY (congregation_id, person_id)
);
CREATE INDEX cong_person_access_person ON cong_person_access(person_id);

-- true when the logged-in user is a Koguja superuser (or a PostgreSQL superuser, e.g. the loader)
CREATE FUNCTION is_superuser() RETURNS boolean
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT EXISTS (SELECT 1 FROM users WHERE username = session_user AND is_superuser)
		OR EXISTS (SELECT 1 FROM pg_roles WHERE rolname = session_user AND rolsuper);
$$;

-- the logged-in user's level in a congregation: NULL no access, 0 read, 1 write, 2 admin
CREATE FUNCTION f_user_cong_level(p_congregation_id integer) RETURNS integer
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT CASE WHEN p_congregation_id IS NULL THEN NULL
		WHEN is_superuser() THEN 2
		ELSE (SELECT uc.access_level FROM user_congregations uc JOIN users u ON u.id = uc.user_id
			WHERE u.username = session_user AND uc.congregation_id = p_congregation_id) END;
$$;

-- the logged-in user's level over a person, through the congregations that have access to the person
CREATE FUNCTION f_user_person_level(p_person_id integer) RETURNS integer
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT CASE WHEN p_person_id IS NULL THEN NULL
		WHEN is_superuser() THEN 2
		ELSE (SELECT max(least(uc.access_level, cpa.access_level))
			FROM cong_person_access cpa
			JOIN user_congregations uc ON uc.congregation_id = cpa.congregation_id
			JOIN users u ON u.id = uc.user_id
			WHERE u.username = session_user AND cpa.person_id = p_person_id) END;
$$;

--------------------------------------------------------------------------------------------------------------
-- Access checks
--------------------------------------------------------------------------------------------------------------

-- true when p_level >= p_permission; with p_raise an exception instead of false (p_what: the kind, allative)
CREATE FUNCTION f_check_level(p_permission integer, p_level integer, p_raise boolean, p_what text, p_id integer)
	RETURNS boolean LANGUAGE plpgsql STABLE SET search_path = public, pg_temp AS $$
DECLARE
	v_ok boolean := coalesce(p_level >= coalesce(p_permission, 0), false);
BEGIN
	IF NOT v_ok AND p_raise THEN
		RAISE EXCEPTION 'Kasutajal % puudub õigus (%) % %', session_user, p_permission, p_what, p_id
			USING ERRCODE = 'insufficient_privilege';
	END IF;
	RETURN v_ok;
END
$$;

-- true when the user's level in the congregation is >= p_permission; with p_raise an exception instead of false
CREATE FUNCTION check_user_cong(p_permission integer, p_congregation_id integer, p_raise boolean) RETURNS boolean
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_check_level(p_permission, f_user_cong_level(p_congregation_id), p_raise, 'kogudusele', p_congregation_id);
$$;

-- true when the user's level over the person is >= p_permission; with p_raise an exception instead of false
CREATE FUNCTION check_user_person(p_permission integer, p_person_id integer, p_raise boolean) RETURNS boolean
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_check_level(p_permission, f_user_person_level(p_person_id), p_raise, 'isikule', p_person_id);
$$;

CREATE FUNCTION f_require_superuser() RETURNS void
	LANGUAGE plpgsql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	IF NOT is_superuser() THEN
		RAISE EXCEPTION 'Toiming on lubatud ainult peakasutajale' USING ERRCODE = 'insufficient_privilege';
	END IF;
END
$$;

-- true when the user has at least p_permission in some congregation
CREATE FUNCTION f_user_has_level(p_permission integer) RETURNS boolean
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT is_superuser() OR EXISTS (SELECT 1 FROM user_congregations uc JOIN users u ON u.id = uc.user_id
		WHERE u.username = session_user AND uc.access_level >= p_permission);
$$;

--------------------------------------------------------------------------------------------------------------
-- Lists
--------------------------------------------------------------------------------------------------------------

CREATE TABLE citizenships (
	id serial PRIMARY KEY,
	name text NOT NULL UNIQUE,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);
ALTER TABLE persons ADD FOREIGN KEY (citizenship_id) REFERENCES citizenships(id);

CREATE VIEW v_nationalities AS SELECT id, name, modified_on, modified_by FROM nationalities ORDER BY id;
CREATE VIEW v_religions AS SELECT id, name, modified_on, modified_by FROM religions ORDER BY id;
CREATE VIEW v_citizenships AS SELECT id, name, modified_on, modified_by FROM citizenships ORDER BY id;

-- event locations (churches, chapels...) of a congregation
CREATE TABLE locations (
	id serial PRIMARY KEY,
	name text NOT NULL,
	congregation_id integer NOT NULL REFERENCES congregations(id) ON DELETE CASCADE,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);

CREATE VIEW v_locations AS SELECT id, name, congregation_id, modified_on, modified_by FROM locations ORDER BY name;

CREATE FUNCTION create_location(p_current_congregation_id integer, p_congregation_id integer, p_name text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_cong(1, p_congregation_id, true);
	INSERT INTO locations (name, congregation_id) VALUES (p_name, p_congregation_id) RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_location(p_id integer, p_name text, p_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_cong(1, (SELECT congregation_id FROM locations WHERE id = p_id), true);
	PERFORM check_user_cong(1, p_congregation_id, true);
	UPDATE locations SET name = p_name, congregation_id = p_congregation_id,
		modified_on = now(), modified_by = session_user WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_location(p_id integer, p_current_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_cong(1, (SELECT congregation_id FROM locations WHERE id = p_id), true);
	DELETE FROM locations WHERE id = p_id;
END
$$;

-- banks: read directly by MBank
CREATE TABLE banks (
	id serial PRIMARY KEY,
	name text NOT NULL,
	swift text,
	iban text,
	fullname text
);

CREATE FUNCTION create_bank(p_name text, p_swift text, p_iban text, p_fullname text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	IF NOT f_user_has_level(1) THEN
		RAISE EXCEPTION 'Kasutajal % puudub kirjutusõigus', session_user USING ERRCODE = 'insufficient_privilege';
	END IF;
	INSERT INTO banks (name, swift, iban, fullname) VALUES (p_name, p_swift, p_iban, p_fullname) RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_bank(p_id integer, p_name text, p_swift text, p_iban text, p_fullname text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_require_superuser();
	UPDATE banks SET name = p_name, swift = p_swift, iban = p_iban, fullname = p_fullname WHERE id = p_id;
	RETURN p_id;
END
$$;

-- false (nothing removed) while a bank account in use names the bank
CREATE FUNCTION remove_bank(p_id integer)
	RETURNS boolean LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_require_superuser();
	IF EXISTS (SELECT 1 FROM bank_accounts WHERE bank_id = p_id AND NOT deleted) THEN
		RETURN false;
	END IF;
	UPDATE bank_accounts SET bank_id = NULL WHERE bank_id = p_id;
	DELETE FROM banks WHERE id = p_id;
	RETURN FOUND;
END
$$;

-- congregation bank accounts = donation payment methods (congregation_id NULL: for all congregations)
CREATE TABLE bank_accounts (
	id serial PRIMARY KEY,
	name text NOT NULL,
	congregation_id integer REFERENCES congregations(id) ON DELETE CASCADE,
	bank_id integer REFERENCES banks(id),
	bank_account_no text,
	comment text,
	deleted boolean NOT NULL DEFAULT false,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);

-- a bank account without congregation is for the superuser; others need write access to the congregation
CREATE FUNCTION f_check_bank_account_cong(p_congregation_id integer)
	RETURNS void LANGUAGE plpgsql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	IF p_congregation_id IS NULL OR p_congregation_id = 0 THEN
		PERFORM f_require_superuser();
	ELSE
		PERFORM check_user_cong(1, p_congregation_id, true);
	END IF;
END
$$;

CREATE FUNCTION create_bank_account(p_congregation_id integer, p_bank_id integer, p_name text, p_bank_account_no text,
	p_comment text, p_current_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM f_check_bank_account_cong(p_congregation_id);
	INSERT INTO bank_accounts (congregation_id, bank_id, name, bank_account_no, comment)
		VALUES (nullif(p_congregation_id, 0), nullif(p_bank_id, 0), p_name, p_bank_account_no, p_comment)
		RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_bank_account(p_id integer, p_congregation_id integer, p_bank_id integer, p_name text,
	p_bank_account_no text, p_comment text, p_current_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_check_bank_account_cong((SELECT congregation_id FROM bank_accounts WHERE id = p_id));
	PERFORM f_check_bank_account_cong(p_congregation_id);
	UPDATE bank_accounts SET congregation_id = nullif(p_congregation_id, 0), bank_id = nullif(p_bank_id, 0),
		name = p_name, bank_account_no = p_bank_account_no, comment = p_comment,
		modified_on = now(), modified_by = session_user
		WHERE id = p_id;
	RETURN p_id;
END
$$;

-- donations keep pointing at a removed account, so it is only flagged
CREATE FUNCTION remove_bank_account(p_id integer, p_current_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_check_bank_account_cong((SELECT congregation_id FROM bank_accounts WHERE id = p_id));
	UPDATE bank_accounts SET deleted = true, modified_on = now(), modified_by = session_user WHERE id = p_id;
END
$$;

--------------------------------------------------------------------------------------------------------------
-- Congregations and deaneries
--------------------------------------------------------------------------------------------------------------

-- deanery_id 0 = none (DomCongregation keeps it in an int)
CREATE VIEW v_congregations AS
	SELECT id, name, location, email, coalesce(deanery_id, 0) AS deanery_id, address_id, modified_on, modified_by
	FROM congregations;

CREATE VIEW v_my_congregations AS
	SELECT c.id, c.name, c.location, c.email, coalesce(c.deanery_id, 0) AS deanery_id, c.address_id,
		a.level >= 1 AS write_access, a.level >= 2 AS admin_access
	FROM congregations c
	CROSS JOIN LATERAL (SELECT f_user_cong_level(c.id) AS level) a
	WHERE a.level IS NOT NULL
	ORDER BY c.name;

CREATE VIEW v_deaneries AS SELECT id, name FROM deaneries ORDER BY name;

CREATE FUNCTION create_congregation(p_name text, p_deanery_id integer, p_location text, p_email text, p_address_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM f_require_superuser();
	INSERT INTO congregations (name, deanery_id, location, email, address_id)
		VALUES (p_name, nullif(p_deanery_id, 0), p_location, p_email, p_address_id) RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

-- a congregation's admin may change its own data
CREATE FUNCTION modify_congregation(p_id integer, p_name text, p_location text, p_email text, p_address_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_cong(2, p_id, true);
	UPDATE congregations SET name = p_name, location = p_location, email = p_email, address_id = p_address_id,
		modified_on = now(), modified_by = session_user WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_congregation(p_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_require_superuser();
	DELETE FROM congregations WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION create_deanery(p_name text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM f_require_superuser();
	INSERT INTO deaneries (name) VALUES (p_name) RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_deanery(p_id integer, p_name text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_require_superuser();
	UPDATE deaneries SET name = p_name WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_deanery(p_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_require_superuser();
	UPDATE congregations SET deanery_id = NULL WHERE deanery_id = p_id;
	DELETE FROM deaneries WHERE id = p_id;
	RETURN p_id;
END
$$;

--------------------------------------------------------------------------------------------------------------
-- Users (login roles) and their congregation access
--------------------------------------------------------------------------------------------------------------

-- users the current user may see: own row, users of congregations they can access (all for a superuser);
-- admin_access: the current user administers the user's owner congregation
CREATE VIEW v_my_users AS
	SELECT u.id, u.username, u.person_id, CASE WHEN u.is_superuser THEN 1 ELSE 0 END AS access_level,
		u.congregation_id, coalesce(f_user_cong_level(u.congregation_id) >= 2, false) AS admin_access
	FROM users u
	WHERE u.username = session_user OR is_superuser()
		OR EXISTS (SELECT 1 FROM user_congregations uc WHERE uc.user_id = u.id AND f_user_cong_level(uc.congregation_id) IS NOT NULL)
		OR f_user_cong_level(u.congregation_id) IS NOT NULL
	ORDER BY u.id;

-- for each user, the congregations the current user administers, with the user's access there
CREATE VIEW v_user_cong_admin_access AS
	SELECT c.id AS congregation_id, c.name AS congregation_name, u.id AS user_id,
		uc.access_level IS NOT NULL AS read_access,
		coalesce(uc.access_level >= 1, false) AS write_access,
		coalesce(uc.access_level >= 2, false) AS admin_access
	FROM users u
	CROSS JOIN congregations c
	LEFT JOIN user_congregations uc ON uc.user_id = u.id AND uc.congregation_id = c.id
	WHERE f_user_cong_level(c.id) >= 2
	ORDER BY c.name;

-- the persons of the users who have access to a congregation (officiants)
CREATE VIEW v_cong_users_persons AS
	SELECT DISTINCT p.id, p.firstname, p.lastname, p.birthdate, uc.congregation_id
	FROM users u
	JOIN user_congregations uc ON uc.user_id = u.id
	JOIN persons p ON p.id = u.person_id AND NOT p.deleted;

-- a new login role in the group koguja_user; its owner congregation gets read access.
-- Only an admin of the owner congregation may create it, only a superuser a superuser.
CREATE FUNCTION create_user(p_congregation_id integer, p_person_id integer, p_username text, p_is_superuser boolean,
	p_password text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_name text := lower(p_username);
	v_id integer;
BEGIN
	PERFORM check_user_cong(2, p_congregation_id, true);
	IF coalesce(p_is_superuser, false) THEN
		PERFORM f_require_superuser();
	END IF;
	EXECUTE format('CREATE ROLE %I LOGIN PASSWORD %L IN ROLE koguja_user', v_name, p_password);
	INSERT INTO users (username, person_id, congregation_id, is_superuser)
		VALUES (v_name, p_person_id, p_congregation_id, coalesce(p_is_superuser, false)) RETURNING id INTO v_id;
	INSERT INTO user_congregations (user_id, congregation_id, access_level) VALUES (v_id, p_congregation_id, 0);
	RETURN v_id;
END
$$;

-- p_password NULL keeps the password
CREATE FUNCTION modify_user(p_id integer, p_password text, p_congregation_id integer, p_person_id integer,
	p_is_superuser boolean)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_user users%ROWTYPE;
BEGIN
	SELECT * INTO v_user FROM users WHERE id = p_id;
	PERFORM check_user_cong(2, v_user.congregation_id, true);
	PERFORM check_user_cong(2, p_congregation_id, true);
	IF v_user.is_superuser OR coalesce(p_is_superuser, false) THEN
		PERFORM f_require_superuser();
	END IF;
	IF coalesce(p_password, '') <> '' THEN
		EXECUTE format('ALTER ROLE %I PASSWORD %L', v_user.username, p_password);
	END IF;
	UPDATE users SET congregation_id = p_congregation_id, person_id = p_person_id,
		is_superuser = coalesce(p_is_superuser, false)
		WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_user(p_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_user users%ROWTYPE;
BEGIN
	SELECT * INTO v_user FROM users WHERE id = p_id;
	IF v_user.is_superuser THEN
		PERFORM f_require_superuser();
	ELSE
		PERFORM check_user_cong(2, v_user.congregation_id, true);
	END IF;
	DELETE FROM users WHERE id = p_id;
	-- the role may be gone already: roles are cluster-wide, users rows are per database
	EXECUTE format('DROP ROLE IF EXISTS %I', v_user.username);
END
$$;

-- sets a user's level in a congregation (NULL removes the access); needs admin access to it
CREATE FUNCTION set_user_cong(p_user_id integer, p_congregation_id integer, p_access_level integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_cong(2, p_congregation_id, true);
	IF p_access_level IS NULL THEN
		DELETE FROM user_congregations WHERE user_id = p_user_id AND congregation_id = p_congregation_id;
	ELSE
		INSERT INTO user_congregations (user_id, congregation_id, access_level)
			VALUES (p_user_id, p_congregation_id, p_access_level)
			ON CONFLICT (user_id, congregation_id) DO UPDATE SET access_level = EXCLUDED.access_level;
	END IF;
END
$$;

--------------------------------------------------------------------------------------------------------------
-- Persons
--------------------------------------------------------------------------------------------------------------

-- earlier versions of person records (history_id: the version, id: the person)
CREATE TABLE persons_history (
	LIKE persons,
	history_id serial PRIMARY KEY
);
CREATE INDEX persons_history_person ON persons_history(id);

-- the persons (not deleted) the logged-in user may read
CREATE VIEW v_my_persons AS
	SELECT p.*
	FROM persons p
	WHERE NOT p.deleted
		AND ((SELECT is_superuser()) OR EXISTS (SELECT 1 FROM cong_person_access cpa
			JOIN user_congregations uc ON uc.congregation_id = cpa.congregation_id
			JOIN users u ON u.id = uc.user_id
			WHERE cpa.person_id = p.id AND u.username = session_user));

CREATE VIEW v_my_persons_history AS
	SELECT h.history_id AS id, h.id AS person_id, h.firstname, h.lastname, h.code, h.sex, h.birthplace, h.birthdate,
		h.birthdate_fuzzy_end, h.deathdate, h.deathdate_fuzzy_end, h.membercard, h.profession, h."e-mail", h.link,
		h.phone, h.nationality_id, h.religion_id, h.comment, h.modified_comment, h.modified_on, h.modified_by,
		h.deleted
	FROM persons_history h
	WHERE f_user_person_level(h.id) IS NOT NULL
	ORDER BY h.modified_on DESC, h.history_id DESC;

-- a modify or delete first copies the record p_id of p_table into p_table_history (the table's columns, a
-- deleted column and history_id), stamped with now, the user and the note of the change; deleted = true for a
-- delete. The write functions call it after checking the access (also db/02_events.sql).
CREATE FUNCTION f_keep_history(p_table text, p_id integer, p_modified_comment text, p_deleted boolean)
	RETURNS void LANGUAGE plpgsql SET search_path = public, pg_temp AS $$
DECLARE
	v_history_id integer;
BEGIN
	EXECUTE format('INSERT INTO %I SELECT * FROM %I WHERE id = $1 RETURNING history_id', p_table || '_history', p_table)
		INTO v_history_id USING p_id;
	EXECUTE format('UPDATE %I SET modified_comment = $2, modified_on = now(), modified_by = session_user,'
		|| ' deleted = $3 WHERE history_id = $1', p_table || '_history')
		USING v_history_id, p_modified_comment, coalesce(p_deleted, false);
END
$$;

-- creates a person; the congregation gets admin access to the record (NULL congregation: superuser only)
CREATE FUNCTION create_person(p_congregation_id integer, p_firstname text, p_lastname text, p_maiden_name text,
	p_code text, p_sex integer, p_birthplace text, p_birthdate date, p_birthdate_fuzzy_end date, p_deathdate date,
	p_deathdate_fuzzy_end date, p_membercard text, p_marital_status integer, p_profession text, p_email text,
	p_link text, p_phone text, p_nationality_id integer, p_religion_id integer, p_comment text, p_book text,
	p_page text, p_modified_comment text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	IF p_congregation_id IS NULL THEN
		PERFORM f_require_superuser();
	ELSE
		PERFORM check_user_cong(1, p_congregation_id, true);
	END IF;
	INSERT INTO persons (firstname, lastname, maiden_name, code, sex, birthplace, birthdate, birthdate_fuzzy_end,
		deathdate, deathdate_fuzzy_end, membercard, marital_status, profession, "e-mail", link, phone, nationality_id,
		religion_id, comment, book, page, modified_comment)
	VALUES (p_firstname, p_lastname, p_maiden_name, p_code, p_sex, p_birthplace, p_birthdate, p_birthdate_fuzzy_end,
		p_deathdate, p_deathdate_fuzzy_end, p_membercard, p_marital_status, p_profession, p_email, p_link, p_phone,
		p_nationality_id, p_religion_id, p_comment, p_book, p_page, p_modified_comment)
	RETURNING id INTO v_id;
	IF p_congregation_id IS NOT NULL THEN
		INSERT INTO cong_person_access (congregation_id, person_id, access_level) VALUES (p_congregation_id, v_id, 2);
	END IF;
	RETURN v_id;
END
$$;

-- modifies a person, keeping the old version in persons_history; needs write access to the person
CREATE FUNCTION modify_person(p_id integer, p_congregation_id integer, p_firstname text, p_lastname text,
	p_maiden_name text, p_code text, p_sex integer, p_birthplace text, p_birthdate date, p_birthdate_fuzzy_end date,
	p_deathdate date, p_deathdate_fuzzy_end date, p_membercard text, p_marital_status integer, p_profession text,
	p_email text, p_link text, p_phone text, p_nationality_id integer, p_religion_id integer, p_comment text,
	p_book text, p_page text, p_most_recent_address_id integer, p_modified_comment text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_person(1, p_id, true);
	PERFORM f_keep_history('persons', p_id, p_modified_comment, false);
	UPDATE persons SET firstname = p_firstname, lastname = p_lastname, maiden_name = p_maiden_name, code = p_code,
		sex = p_sex, birthplace = p_birthplace, birthdate = p_birthdate, birthdate_fuzzy_end = p_birthdate_fuzzy_end,
		deathdate = p_deathdate, deathdate_fuzzy_end = p_deathdate_fuzzy_end, membercard = p_membercard,
		marital_status = p_marital_status, profession = p_profession, "e-mail" = p_email, link = p_link,
		phone = p_phone, nationality_id = p_nationality_id, religion_id = p_religion_id, comment = p_comment,
		book = p_book, page = p_page, most_recent_address_id = p_most_recent_address_id,
		modified_comment = p_modified_comment, modified_on = now(), modified_by = session_user
	WHERE id = p_id;
	RETURN p_id;
END
$$;

-- a person is only flagged deleted: the events and donations that name the person keep it
CREATE FUNCTION delete_person(p_id integer, p_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_person(1, p_id, true);
	PERFORM f_keep_history('persons', p_id, NULL, true);
	UPDATE persons SET deleted = true, modified_comment = NULL, modified_on = now(), modified_by = session_user
		WHERE id = p_id;
	UPDATE congregations_members SET end_date = current_date WHERE person_id = p_id AND end_date IS NULL;
END
$$;

-- whether the person exists (the program asks without the access check: p_check_access false)
CREATE FUNCTION check_person(p_id integer, p_check_access boolean)
	RETURNS boolean LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT EXISTS (SELECT 1 FROM persons WHERE id = p_id AND NOT deleted);
$$;

-- true when a person already has the code (the program asks with p_person_id NULL and p_raise false)
CREATE FUNCTION check_not_person_code(p_code text, p_person_id integer, p_raise boolean)
	RETURNS boolean LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT EXISTS (SELECT 1 FROM persons WHERE code = p_code AND NOT deleted);
$$;

-- public data of any person
CREATE FUNCTION f_get_person(p_id integer)
	RETURNS TABLE (id integer, firstname text, lastname text, birthdate date, code text, sex integer,
		marital_status integer)
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT id, firstname, lastname, birthdate, code, sex, marital_status
	FROM persons WHERE id = p_id AND NOT deleted;
$$;

-- name pattern: used as given when it holds a wildcard, else matched anywhere (case-insensitive)
CREATE FUNCTION f_name_pattern(p text) RETURNS text LANGUAGE sql IMMUTABLE AS $$
	SELECT CASE WHEN p IS NULL OR p = '' THEN NULL WHEN p ~ '[%_]' THEN p ELSE '%' || p || '%' END;
$$;

-- public data of all persons matching the criteria (NULL criteria are not used; the program passes p_id NULL)
CREATE FUNCTION f_search_all_persons(p_firstname text, p_lastname text, p_birthdate date, p_code text, p_id integer)
	RETURNS TABLE (id integer, firstname text, lastname text, birthdate date, deathdate date, code text, sex integer)
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT p.id, p.firstname, p.lastname, p.birthdate, p.deathdate, p.code, p.sex
	FROM persons p
	WHERE NOT p.deleted
		AND (f_name_pattern(p_firstname) IS NULL OR p.firstname ILIKE f_name_pattern(p_firstname))
		AND (f_name_pattern(p_lastname) IS NULL OR p.lastname ILIKE f_name_pattern(p_lastname))
		AND (p_birthdate IS NULL OR p.birthdate = p_birthdate)
		AND (f_name_pattern(p_code) IS NULL OR coalesce(p.code, '') ILIKE f_name_pattern(p_code))
	ORDER BY p.lastname, p.firstname, p.birthdate;
$$;

-- the persons the congregation has access to, among those the user may read (as f_search_all_persons)
CREATE FUNCTION f_search_cong_access_persons(p_firstname text, p_lastname text, p_birthdate date, p_code text,
	p_id integer, p_congregation_id integer)
	RETURNS SETOF v_my_persons LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT p.*
	FROM v_my_persons p
	WHERE EXISTS (SELECT 1 FROM cong_person_access cpa WHERE cpa.person_id = p.id AND cpa.congregation_id = p_congregation_id)
		AND (f_name_pattern(p_firstname) IS NULL OR p.firstname ILIKE f_name_pattern(p_firstname))
		AND (f_name_pattern(p_lastname) IS NULL OR p.lastname ILIKE f_name_pattern(p_lastname))
		AND (p_birthdate IS NULL OR p.birthdate = p_birthdate)
		AND (f_name_pattern(p_code) IS NULL OR coalesce(p.code, '') ILIKE f_name_pattern(p_code))
	ORDER BY p.lastname, p.firstname, p.birthdate;
$$;

-- names of the congregations that have access to persons with the same names and birth date
CREATE FUNCTION find_duplicate_persons_congregations(p_firstname text, p_lastname text, p_birthdate date,
	p_person_id integer)
	RETURNS SETOF text LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT DISTINCT c.name
	FROM persons p
	JOIN cong_person_access cpa ON cpa.person_id = p.id
	JOIN congregations c ON c.id = cpa.congregation_id
	WHERE NOT p.deleted
		AND lower(p.firstname) = lower(p_firstname) AND lower(p.lastname) = lower(p_lastname)
		AND p.birthdate IS NOT DISTINCT FROM p_birthdate
		AND (p_person_id IS NULL OR p.id <> p_person_id)
	ORDER BY 1;
$$;

-- the congregation of the person's current membership
CREATE FUNCTION get_person_cong(p_person_id integer)
	RETURNS integer LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT congregation_id FROM congregations_members
	WHERE person_id = p_person_id AND end_date IS NULL
	ORDER BY start_date DESC, id DESC LIMIT 1;
$$;

-- ends the person's current membership and starts one in p_congregation_id (NULL: no membership);
-- the new congregation gets admin access to the person. Returns the new membership id.
CREATE FUNCTION set_person_cong(p_person_id integer, p_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	IF get_person_cong(p_person_id) IS NOT DISTINCT FROM p_congregation_id THEN
		RETURN (SELECT id FROM congregations_members WHERE person_id = p_person_id AND end_date IS NULL
			ORDER BY start_date DESC, id DESC LIMIT 1);
	END IF;
	PERFORM check_user_person(1, p_person_id, true);
	UPDATE congregations_members SET end_date = current_date WHERE person_id = p_person_id AND end_date IS NULL;
	IF p_congregation_id IS NOT NULL THEN
		INSERT INTO congregations_members (person_id, congregation_id) VALUES (p_person_id, p_congregation_id)
			RETURNING id INTO v_id;
		INSERT INTO cong_person_access (congregation_id, person_id, access_level) VALUES (p_congregation_id, p_person_id, 2)
			ON CONFLICT (congregation_id, person_id) DO UPDATE SET access_level = 2;
	END IF;
	RETURN v_id;
END
$$;

-- merging persons: the memberships and congregation access of the old person pass to the new one
CREATE FUNCTION person_cong_change_person(p_old_person_id integer, p_new_person_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_person(1, p_old_person_id, true);
	PERFORM check_user_person(1, p_new_person_id, true);
	IF get_person_cong(p_new_person_id) IS NOT NULL THEN
		UPDATE congregations_members SET end_date = current_date WHERE person_id = p_old_person_id AND end_date IS NULL;
	END IF;
	UPDATE congregations_members SET person_id = p_new_person_id WHERE person_id = p_old_person_id;
	INSERT INTO cong_person_access (congregation_id, person_id, access_level)
		SELECT congregation_id, p_new_person_id, access_level FROM cong_person_access WHERE person_id = p_old_person_id
		ON CONFLICT (congregation_id, person_id)
			DO UPDATE SET access_level = greatest(cong_person_access.access_level, EXCLUDED.access_level);
END
$$;

CREATE FUNCTION get_person_citizenship(p_person_id integer)
	RETURNS integer LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT citizenship_id FROM persons WHERE id = p_person_id;
$$;

CREATE FUNCTION set_person_citizenship(p_person_id integer, p_citizenship_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	IF get_person_citizenship(p_person_id) IS DISTINCT FROM p_citizenship_id THEN
		PERFORM check_user_person(1, p_person_id, true);
		UPDATE persons SET citizenship_id = p_citizenship_id WHERE id = p_person_id;
	END IF;
	RETURN p_citizenship_id;
END
$$;

CREATE FUNCTION set_person_marital_status(p_person_id integer, p_marital_status integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	IF (SELECT marital_status FROM persons WHERE id = p_person_id) IS DISTINCT FROM p_marital_status THEN
		PERFORM check_user_person(1, p_person_id, true);
		UPDATE persons SET marital_status = p_marital_status WHERE id = p_person_id;
	END IF;
	RETURN p_marital_status;
END
$$;

-- congregations and their access to a person the user may read (read_access false: no access)
CREATE VIEW v_cong_person_access AS
	SELECT c.id AS congregation_id, c.name AS congregation_name, p.id AS person_id,
		cpa.access_level IS NOT NULL AS read_access,
		coalesce(cpa.access_level >= 1, false) AS write_access,
		coalesce(cpa.access_level >= 2, false) AS admin_access
	FROM v_my_persons p
	CROSS JOIN congregations c
	LEFT JOIN cong_person_access cpa ON cpa.person_id = p.id AND cpa.congregation_id = c.id
	ORDER BY c.name;

-- sets a congregation's level over a person (NULL removes it); needs admin access to the person
CREATE FUNCTION set_cong_person(p_congregation_id integer, p_person_id integer, p_access_level integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_person(2, p_person_id, true);
	IF p_access_level IS NULL THEN
		DELETE FROM cong_person_access WHERE congregation_id = p_congregation_id AND person_id = p_person_id;
	ELSE
		INSERT INTO cong_person_access (congregation_id, person_id, access_level)
			VALUES (p_congregation_id, p_person_id, p_access_level)
			ON CONFLICT (congregation_id, person_id) DO UPDATE SET access_level = EXCLUDED.access_level;
	END IF;
END
$$;

--------------------------------------------------------------------------------------------------------------
-- Addresses
--------------------------------------------------------------------------------------------------------------

-- a person's addresses with their validity period (current: valid_to NULL or not passed)
CREATE TABLE persons_address (
	id serial PRIMARY KEY,
	person_id integer NOT NULL REFERENCES persons(id) ON DELETE CASCADE,
	address_id integer NOT NULL REFERENCES address(id) ON DELETE CASCADE,
	valid_from date,
	valid_to date,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);
CREATE INDEX persons_address_person ON persons_address(person_id);
CREATE INDEX persons_address_address ON persons_address(address_id);

-- addresses the user may see: those of congregations, of persons the user may read, and unused ones
CREATE VIEW v_address AS
	SELECT a.*
	FROM address a
	WHERE EXISTS (SELECT 1 FROM congregations c WHERE c.address_id = a.id)
		OR NOT EXISTS (SELECT 1 FROM persons_address pa WHERE pa.address_id = a.id)
		OR EXISTS (SELECT 1 FROM persons_address pa JOIN v_my_persons p ON p.id = pa.person_id WHERE pa.address_id = a.id);

CREATE VIEW v_persons_address AS
	SELECT pa.id, pa.person_id, pa.address_id, pa.valid_from, pa.valid_to,
		a.country, a.county, a.city, a.street, a.house, a.postcode, a.phone, a.comment,
		pa.modified_on, pa.modified_by
	FROM persons_address pa
	JOIN address a ON a.id = pa.address_id
	JOIN v_my_persons p ON p.id = pa.person_id
	ORDER BY pa.person_id, pa.valid_from NULLS FIRST, pa.id;

-- the person's address valid today (the latest one); a row of NULLs when there is none
CREATE FUNCTION get_person_address(p_person_id integer)
	RETURNS address LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT a.*
	FROM persons_address pa
	JOIN address a ON a.id = pa.address_id
	WHERE pa.person_id = p_person_id
		AND (pa.valid_from IS NULL OR pa.valid_from <= current_date)
		AND (pa.valid_to IS NULL OR pa.valid_to >= current_date)
	ORDER BY pa.valid_from DESC NULLS LAST, pa.id DESC
	LIMIT 1;
$$;

-- persons.most_recent_address_id follows the person's addresses (run inside the write functions)
CREATE FUNCTION f_refresh_recent_address(p_person_id integer) RETURNS void
	LANGUAGE sql SET search_path = public, pg_temp AS $$
	UPDATE persons SET most_recent_address_id = (get_person_address(p_person_id)).id
	WHERE id = p_person_id AND most_recent_address_id IS DISTINCT FROM (get_person_address(p_person_id)).id;
$$;

-- the persons who use the address (public data)
CREATE FUNCTION f_get_address_persons(p_address_id integer)
	RETURNS TABLE (id integer, firstname text, lastname text)
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT DISTINCT p.id, p.firstname, p.lastname
	FROM persons_address pa JOIN persons p ON p.id = pa.person_id
	WHERE pa.address_id = p_address_id AND NOT p.deleted
	ORDER BY p.lastname, p.firstname, p.id;
$$;

-- how many persons and congregations use the address
CREATE FUNCTION get_address_used_count(p_address_id integer)
	RETURNS integer LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT ((SELECT count(DISTINCT person_id) FROM persons_address WHERE address_id = p_address_id)
		+ (SELECT count(*) FROM congregations WHERE address_id = p_address_id))::integer;
$$;

CREATE FUNCTION create_address(p_country text, p_county text, p_city text, p_street text, p_house text,
	p_postcode text, p_phone text, p_comment text, p_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_cong(1, p_congregation_id, true);
	INSERT INTO address (country, county, city, street, house, postcode, phone, comment)
		VALUES (p_country, p_county, p_city, p_street, p_house, p_postcode, p_phone, p_comment) RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_address(p_id integer, p_country text, p_county text, p_city text, p_street text,
	p_house text, p_postcode text, p_phone text, p_comment text, p_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_cong(1, p_congregation_id, true);
	UPDATE address SET country = p_country, county = p_county, city = p_city, street = p_street, house = p_house,
		postcode = p_postcode, phone = p_phone, comment = p_comment, modified_on = now(), modified_by = session_user
		WHERE id = p_id;
	RETURN p_id;
END
$$;

-- removes the address for everyone who uses it
CREATE FUNCTION delete_address(p_id integer, p_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_persons integer[] := ARRAY(SELECT DISTINCT person_id FROM persons_address WHERE address_id = p_id);
BEGIN
	PERFORM check_user_cong(1, p_congregation_id, true);
	DELETE FROM address WHERE id = p_id;
	PERFORM f_refresh_recent_address(x) FROM unnest(v_persons) x;
END
$$;

CREATE FUNCTION create_person_address(p_person_id integer, p_address_id integer, p_valid_from date, p_valid_to date,
	p_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_person(1, p_person_id, true);
	INSERT INTO persons_address (person_id, address_id, valid_from, valid_to)
		VALUES (p_person_id, p_address_id, p_valid_from, p_valid_to) RETURNING id INTO v_id;
	PERFORM f_refresh_recent_address(p_person_id);
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_person_address(p_id integer, p_valid_from date, p_valid_to date, p_person_id integer,
	p_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_person(1, p_person_id, true);
	UPDATE persons_address SET valid_from = p_valid_from, valid_to = p_valid_to,
		modified_on = now(), modified_by = session_user
		WHERE id = p_id AND person_id = p_person_id;
	PERFORM f_refresh_recent_address(p_person_id);
END
$$;

CREATE FUNCTION delete_person_address(p_id integer, p_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_person integer := (SELECT person_id FROM persons_address WHERE id = p_id);
BEGIN
	IF v_person IS NULL THEN
		RETURN;
	END IF;
	PERFORM check_user_person(1, v_person, true);
	DELETE FROM persons_address WHERE id = p_id;
	PERFORM f_refresh_recent_address(v_person);
END
$$;

-- the validity period for everyone at the address
CREATE FUNCTION modify_persons_addresses(p_address_id integer, p_valid_from date, p_valid_to date,
	p_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_cong(1, p_congregation_id, true);
	UPDATE persons_address SET valid_from = p_valid_from, valid_to = p_valid_to,
		modified_on = now(), modified_by = session_user
		WHERE address_id = p_address_id;
	PERFORM f_refresh_recent_address(person_id) FROM (SELECT DISTINCT person_id FROM persons_address
		WHERE address_id = p_address_id) x;
END
$$;

-- merging persons: the old person's addresses pass to the new one (an address the new one has is dropped)
CREATE FUNCTION modify_address_person(p_old_person_id integer, p_new_person_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_person(1, p_old_person_id, true);
	PERFORM check_user_person(1, p_new_person_id, true);
	DELETE FROM persons_address o WHERE o.person_id = p_old_person_id
		AND EXISTS (SELECT 1 FROM persons_address n WHERE n.person_id = p_new_person_id AND n.address_id = o.address_id);
	UPDATE persons_address SET person_id = p_new_person_id, modified_on = now(), modified_by = session_user
		WHERE person_id = p_old_person_id;
	PERFORM f_refresh_recent_address(p_old_person_id);
	PERFORM f_refresh_recent_address(p_new_person_id);
END
$$;

--------------------------------------------------------------------------------------------------------------
-- Relationships
--------------------------------------------------------------------------------------------------------------

-- base_type: 0 parent (person1 is the child, person2 the parent), 1 spouse, 2 other.
-- name: what person1 is to person2; reverse_name: what person2 is to person1 (when it differs)
CREATE TABLE relationship_types (
	id integer PRIMARY KEY,
	name text NOT NULL,
	reverse_name text,
	base_type integer NOT NULL CHECK (base_type IN (0, 1, 2)),
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);

CREATE TABLE relationships (
	id serial PRIMARY KEY,
	person1_id integer NOT NULL REFERENCES persons(id) ON DELETE CASCADE,
	person2_id integer NOT NULL REFERENCES persons(id) ON DELETE CASCADE,
	type_id integer NOT NULL REFERENCES relationship_types(id),
	start_date date DEFAULT current_date,
	end_date date,
	comment text,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user,
	CHECK (person1_id <> person2_id)
);
CREATE INDEX relationships_person1 ON relationships(person1_id);
CREATE INDEX relationships_person2 ON relationships(person2_id);

CREATE VIEW v_relationship_types AS
	SELECT id, name, base_type, modified_on, modified_by FROM relationship_types ORDER BY id;

-- current relationships of the persons the user may read
CREATE VIEW v_relationships AS
	SELECT r.id, r.person1_id, r.person2_id, r.type_id, r.start_date, r.end_date, r.comment, r.modified_on,
		r.modified_by
	FROM relationships r
	WHERE r.end_date IS NULL
		AND (r.person1_id IN (SELECT id FROM v_my_persons) OR r.person2_id IN (SELECT id FROM v_my_persons))
	ORDER BY r.type_id, r.id;

-- the current relationships between two persons (either way round), the latest first
CREATE FUNCTION f_get_relationship(p_person1_id integer, p_person2_id integer)
	RETURNS TABLE (id integer, person1_id integer, person2_id integer, type_id integer, start_date date,
		end_date date, comment text, modified_on timestamp, modified_by text)
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT r.id, r.person1_id, r.person2_id, r.type_id, r.start_date, r.end_date, r.comment, r.modified_on,
		r.modified_by
	FROM relationships r
	WHERE r.end_date IS NULL
		AND ((r.person1_id = p_person1_id AND r.person2_id = p_person2_id)
			OR (r.person1_id = p_person2_id AND r.person2_id = p_person1_id))
		AND (f_user_person_level(p_person1_id) IS NOT NULL OR f_user_person_level(p_person2_id) IS NOT NULL)
	ORDER BY r.id DESC;
$$;

CREATE FUNCTION f_check_relationship_access(p_person1_id integer, p_person2_id integer) RETURNS void
	LANGUAGE plpgsql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	IF NOT (check_user_person(1, p_person1_id, false) OR check_user_person(1, p_person2_id, false)) THEN
		RAISE EXCEPTION 'Kasutajal % puudub kirjutusõigus isikutele % ja %', session_user, p_person1_id, p_person2_id
			USING ERRCODE = 'insufficient_privilege';
	END IF;
END
$$;

-- sets a relationship of the type between the persons: a current one of the same type is updated, else one
-- is started. A parent relationship is stored with the younger person (by birth date) as person1.
CREATE FUNCTION set_relationship(p_congregation_id integer, p_person1_id integer, p_person2_id integer,
	p_type_id integer, p_comment text)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_p1 integer := p_person1_id;
	v_p2 integer := p_person2_id;
	v_id integer;
BEGIN
	PERFORM f_check_relationship_access(p_person1_id, p_person2_id);
	IF (SELECT base_type FROM relationship_types WHERE id = p_type_id) = 0
		AND (SELECT birthdate FROM persons WHERE id = p_person1_id) < (SELECT birthdate FROM persons WHERE id = p_person2_id)
	THEN
		v_p1 := p_person2_id;
		v_p2 := p_person1_id;
	END IF;
	SELECT r.id INTO v_id FROM relationships r
		WHERE r.end_date IS NULL AND r.type_id = p_type_id
			AND ((r.person1_id = v_p1 AND r.person2_id = v_p2) OR (r.person1_id = v_p2 AND r.person2_id = v_p1))
		ORDER BY r.id DESC LIMIT 1;
	IF v_id IS NULL THEN
		INSERT INTO relationships (person1_id, person2_id, type_id, comment) VALUES (v_p1, v_p2, p_type_id, p_comment);
	ELSE
		UPDATE relationships SET person1_id = v_p1, person2_id = v_p2, comment = p_comment,
			modified_on = now(), modified_by = session_user
			WHERE id = v_id;
	END IF;
END
$$;

-- ends the current relationships between the persons
CREATE FUNCTION end_relationship(p_congregation_id integer, p_person1_id integer, p_person2_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_check_relationship_access(p_person1_id, p_person2_id);
	UPDATE relationships SET end_date = current_date, modified_on = now(), modified_by = session_user
		WHERE end_date IS NULL
			AND ((person1_id = p_person1_id AND person2_id = p_person2_id)
				OR (person1_id = p_person2_id AND person2_id = p_person1_id));
END
$$;

-- the parent of the given sex (0 father, 1 mother)
CREATE FUNCTION f_get_parent_id(p_person_id integer, p_sex integer)
	RETURNS integer LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT r.person2_id
	FROM relationships r
	JOIN relationship_types t ON t.id = r.type_id AND t.base_type = 0
	JOIN persons p ON p.id = r.person2_id AND NOT p.deleted
	WHERE r.person1_id = p_person_id AND r.end_date IS NULL AND p.sex = p_sex
	ORDER BY r.id DESC LIMIT 1;
$$;

CREATE FUNCTION get_father_id(p_person_id integer)
	RETURNS integer LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_get_parent_id(p_person_id, 0);
$$;

CREATE FUNCTION get_mother_id(p_person_id integer)
	RETURNS integer LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_get_parent_id(p_person_id, 1);
$$;

-- the current spouse
CREATE FUNCTION get_partner_id(p_person_id integer)
	RETURNS integer LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT p.id
	FROM relationships r
	JOIN relationship_types t ON t.id = r.type_id AND t.base_type = 1
	JOIN persons p ON p.id = CASE WHEN r.person1_id = p_person_id THEN r.person2_id ELSE r.person1_id END
	WHERE p_person_id IN (r.person1_id, r.person2_id) AND r.end_date IS NULL AND NOT p.deleted
	ORDER BY r.id DESC LIMIT 1;
$$;

CREATE FUNCTION get_children_persons(p_person_id integer)
	RETURNS TABLE (id integer, firstname text, lastname text, birthdate date)
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT p.id, p.firstname, p.lastname, p.birthdate
	FROM relationships r
	JOIN relationship_types t ON t.id = r.type_id AND t.base_type = 0
	JOIN persons p ON p.id = r.person1_id AND NOT p.deleted
	WHERE r.person2_id = p_person_id AND r.end_date IS NULL
	ORDER BY p.birthdate, p.id;
$$;

-- the current relatives of other types than parent and spouse, with the relative's public data
CREATE VIEW v_other_relatives AS
	SELECT m.id AS main_person_id,
		CASE WHEN r.person2_id = m.id THEN t.name ELSE coalesce(t.reverse_name, t.name) END AS relationship_name,
		p.id, p.firstname, p.lastname, p.maiden_name, p.code, p.sex, NULL::text AS birthplace, p.birthdate,
		p.birthdate_fuzzy_end, p.deathdate, p.deathdate_fuzzy_end, NULL::text AS membercard, p.marital_status,
		NULL::text AS profession, NULL::text AS "e-mail", NULL::text AS link, NULL::text AS phone,
		NULL::integer AS nationality_id, NULL::integer AS religion_id, NULL::text AS comment, NULL::text AS book,
		NULL::text AS page, NULL::text AS modified_comment, p.modified_on, p.modified_by
	FROM v_my_persons m
	JOIN relationships r ON r.end_date IS NULL AND m.id IN (r.person1_id, r.person2_id)
	JOIN relationship_types t ON t.id = r.type_id AND t.base_type = 2
	JOIN persons p ON p.id = CASE WHEN r.person1_id = m.id THEN r.person2_id ELSE r.person1_id END AND NOT p.deleted
	ORDER BY p.lastname, p.firstname;

-- the persons the user may read within p_level steps of current relationships from the person
CREATE FUNCTION f_search_person_relatives(p_person_id integer, p_level integer)
	RETURNS SETOF v_my_persons LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	WITH RECURSIVE rel(id, level) AS (
		SELECT p_person_id, 0
		UNION
		SELECT CASE WHEN r.person1_id = rel.id THEN r.person2_id ELSE r.person1_id END, rel.level + 1
		FROM rel JOIN relationships r ON r.end_date IS NULL AND rel.id IN (r.person1_id, r.person2_id)
		WHERE rel.level < coalesce(p_level, 1)
	)
	SELECT p.* FROM v_my_persons p
	WHERE p.id IN (SELECT id FROM rel) AND p.id <> p_person_id;
$$;

-- the current addresses of the person's relatives, for reuse (person_id = the person)
CREATE VIEW v_relatives_addresses AS
	SELECT DISTINCT p.id AS person_id, a.id, a.country, a.county, a.city, a.street, a.house, a.postcode, a.phone,
		a.comment
	FROM v_my_persons p
	JOIN relationships r ON r.end_date IS NULL AND p.id IN (r.person1_id, r.person2_id)
	JOIN persons_address pa ON pa.person_id = CASE WHEN r.person1_id = p.id THEN r.person2_id ELSE r.person1_id END
		AND (pa.valid_to IS NULL OR pa.valid_to >= current_date)
	JOIN address a ON a.id = pa.address_id;


--------------------------------------------------------------------------------------------------------------
-- Groups and roles
--------------------------------------------------------------------------------------------------------------

-- kinds of groups (choir, council...)
CREATE TABLE group_names (
	id serial PRIMARY KEY,
	name text NOT NULL
);

-- roles of group members and event participants
CREATE TABLE roles (
	id serial PRIMARY KEY,
	name text NOT NULL
);

CREATE TABLE groups (
	id serial PRIMARY KEY,
	name text NOT NULL,
	name_id integer REFERENCES group_names(id),
	congregation_id integer NOT NULL REFERENCES congregations(id) ON DELETE CASCADE
);

-- group memberships (current: end_date IS NULL)
CREATE TABLE persons_groups (
	id serial PRIMARY KEY,
	person_id integer NOT NULL REFERENCES persons(id) ON DELETE CASCADE,
	group_id integer NOT NULL REFERENCES groups(id) ON DELETE CASCADE,
	role_id integer REFERENCES roles(id) ON DELETE SET NULL,
	start_date date NOT NULL DEFAULT current_date,
	end_date date
);
CREATE INDEX persons_groups_person ON persons_groups(person_id);

CREATE VIEW v_group_names AS SELECT id, name FROM group_names ORDER BY name;
CREATE VIEW v_roles AS SELECT id, name FROM roles ORDER BY name;

-- the groups of the congregations the user may access
CREATE VIEW v_groups AS
	SELECT g.id, g.name, g.name_id, g.congregation_id
	FROM groups g
	WHERE g.congregation_id IN (SELECT id FROM v_my_congregations)
	ORDER BY g.name;

-- the group kinds a congregation may use for a new group
CREATE FUNCTION get_cong_usable_group_names(p_congregation_id integer)
	RETURNS TABLE (id integer, name text)
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT id, name FROM group_names WHERE f_user_cong_level(p_congregation_id) IS NOT NULL ORDER BY name;
$$;

-- each person the user may read with each group of the congregations the user may access
CREATE VIEW v_person_active_groups AS
	SELECT g.id AS group_id, g.name AS group_name, p.id AS person_id, pg.id IS NOT NULL AS is_member,
		pg.role_id, g.congregation_id AS group_cong_id
	FROM v_my_persons p
	CROSS JOIN v_groups g
	LEFT JOIN persons_groups pg ON pg.person_id = p.id AND pg.group_id = g.id AND pg.end_date IS NULL
	ORDER BY g.name;

-- the current group memberships with their roles
CREATE VIEW v_active_groups_roles AS
	SELECT g.id AS group_id, g.name AS group_name, pg.person_id, true AS is_member, pg.role_id, r.name AS role_name,
		g.congregation_id AS group_cong_id
	FROM persons_groups pg
	JOIN v_groups g ON g.id = pg.group_id
	LEFT JOIN roles r ON r.id = pg.role_id
	WHERE pg.end_date IS NULL AND pg.person_id IN (SELECT id FROM v_my_persons)
	ORDER BY g.name;

CREATE FUNCTION create_group(p_name text, p_name_id integer, p_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_cong(1, p_congregation_id, true);
	INSERT INTO groups (name, name_id, congregation_id) VALUES (p_name, nullif(p_name_id, 0), p_congregation_id)
		RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_group(p_id integer, p_name text, p_name_id integer, p_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_cong(1, (SELECT congregation_id FROM groups WHERE id = p_id), true);
	PERFORM check_user_cong(1, p_congregation_id, true);
	UPDATE groups SET name = p_name, name_id = nullif(p_name_id, 0), congregation_id = p_congregation_id
		WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_group(p_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_cong(1, (SELECT congregation_id FROM groups WHERE id = p_id), true);
	DELETE FROM groups WHERE id = p_id;
	RETURN p_id;
END
$$;

-- joins the person to the group with the role, changes the role, or (p_is_member false) ends the membership
CREATE FUNCTION set_person_group(p_is_member boolean, p_person_id integer, p_group_id integer, p_role_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_cong(1, (SELECT congregation_id FROM groups WHERE id = p_group_id), true);
	PERFORM check_user_person(0, p_person_id, true);
	SELECT id INTO v_id FROM persons_groups WHERE person_id = p_person_id AND group_id = p_group_id AND end_date IS NULL;
	IF coalesce(p_is_member, false) THEN
		IF v_id IS NULL THEN
			INSERT INTO persons_groups (person_id, group_id, role_id) VALUES (p_person_id, p_group_id, p_role_id);
		ELSE
			UPDATE persons_groups SET role_id = p_role_id WHERE id = v_id;
		END IF;
	ELSIF v_id IS NOT NULL THEN
		UPDATE persons_groups SET end_date = current_date WHERE id = v_id;
	END IF;
END
$$;

CREATE FUNCTION create_group_name(p_name text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM f_require_superuser();
	INSERT INTO group_names (name) VALUES (p_name) RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_group_name(p_id integer, p_name text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_require_superuser();
	UPDATE group_names SET name = p_name WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_group_name(p_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_require_superuser();
	UPDATE groups SET name_id = NULL WHERE name_id = p_id;
	DELETE FROM group_names WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION create_role(p_name text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM f_require_superuser();
	INSERT INTO roles (name) VALUES (p_name) RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_role(p_id integer, p_name text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_require_superuser();
	UPDATE roles SET name = p_name WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_role(p_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_require_superuser();
	DELETE FROM roles WHERE id = p_id;
	RETURN p_id;
END
$$;

--------------------------------------------------------------------------------------------------------------
-- Person attributes
--------------------------------------------------------------------------------------------------------------

CREATE TABLE attributes (
	id serial PRIMARY KEY,
	rank integer NOT NULL DEFAULT 1,
	name text NOT NULL
);

CREATE TABLE persons_attributes (
	person_id integer NOT NULL REFERENCES persons(id) ON DELETE CASCADE,
	attribute_id integer NOT NULL REFERENCES attributes(id) ON DELETE CASCADE,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user,
	PRIMARY KEY (person_id, attribute_id)
);

CREATE VIEW v_attributes AS SELECT id, rank, name FROM attributes ORDER BY rank, name;

CREATE VIEW v_person_attributes AS
	SELECT pa.person_id, a.id, a.rank, a.name, pa.modified_on, pa.modified_by
	FROM persons_attributes pa
	JOIN attributes a ON a.id = pa.attribute_id
	WHERE pa.person_id IN (SELECT id FROM v_my_persons)
	ORDER BY a.rank, a.name;

CREATE FUNCTION create_attribute(p_rank integer, p_name text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM f_require_superuser();
	INSERT INTO attributes (rank, name) VALUES (coalesce(p_rank, 1), p_name) RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_attribute(p_id integer, p_rank integer, p_name text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_require_superuser();
	UPDATE attributes SET rank = coalesce(p_rank, 1), name = p_name WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_attribute(p_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_require_superuser();
	DELETE FROM attributes WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION add_person_attribute(p_person_id integer, p_attribute_id integer, p_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_person(1, p_person_id, true);
	INSERT INTO persons_attributes (person_id, attribute_id) VALUES (p_person_id, p_attribute_id)
		ON CONFLICT (person_id, attribute_id) DO NOTHING;
END
$$;

CREATE FUNCTION remove_person_attribute(p_person_id integer, p_attribute_id integer, p_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_person(1, p_person_id, true);
	DELETE FROM persons_attributes WHERE person_id = p_person_id AND attribute_id = p_attribute_id;
END
$$;

--------------------------------------------------------------------------------------------------------------
-- Person search
--------------------------------------------------------------------------------------------------------------

-- a date picked with an optional fuzzy end: the day itself or the range up to the end
CREATE FUNCTION f_in_date_range(p_date date, p_from date, p_to date) RETURNS boolean LANGUAGE sql IMMUTABLE AS $$
	SELECT CASE WHEN p_from IS NULL AND p_to IS NULL THEN true
		WHEN p_from IS NULL THEN p_date <= p_to
		ELSE p_date BETWEEN p_from AND coalesce(p_to, p_from) END;
$$;

-- month and day of a date within the range (month*100+day), across the new year when from > to
CREATE FUNCTION f_in_birthday_range(p_date date, p_day_from integer, p_month_from integer, p_day_to integer,
	p_month_to integer) RETURNS boolean LANGUAGE sql IMMUTABLE AS $$
	SELECT CASE
		WHEN p_day_from IS NULL AND p_month_from IS NULL AND p_day_to IS NULL AND p_month_to IS NULL THEN true
		WHEN p_date IS NULL THEN false
		WHEN p_month_from IS NULL AND p_month_to IS NULL THEN
			extract(day FROM p_date) BETWEEN coalesce(p_day_from, 1) AND coalesce(p_day_to, 31)
		ELSE (SELECT CASE WHEN f <= t THEN md BETWEEN f AND t ELSE md >= f OR md <= t END
			FROM (SELECT (extract(month FROM p_date) * 100 + extract(day FROM p_date))::integer AS md,
				coalesce(p_month_from, 1) * 100 + coalesce(p_day_from, 1) AS f,
				coalesce(p_month_to, 12) * 100 + coalesce(p_day_to, 31) AS t) x)
	END;
$$;

-- the persons the user may read that match every given criterion (NULL: not used). Event types as the
-- search offers them: 1 baptism, 2 confirmation, 3 wedding, 4 funeral. Attributes as 'id;id;'.
-- A full member of a year made a membership donation (donation type is_mbs_donation) in that year.
CREATE FUNCTION f_search_person_test(p_lastname text, p_firstname text, p_code text, p_congregation_id integer,
	p_full_member_last_year boolean, p_full_member_this_year boolean, p_age_from integer, p_age_to integer,
	p_day_of_birth_from integer, p_month_of_birth_from integer, p_day_of_birth_to integer,
	p_month_of_birth_to integer, p_city text, p_postcode text, p_comment text, p_sex integer,
	p_positive_attributes text, p_negative_attributes text, p_group_id integer, p_donation_from real,
	p_donation_to real, p_donation_date_from date, p_donation_date_to date, p_donation_type_id integer,
	p_death_date_from date, p_death_date_to date, p_event_type integer, p_event_date_from date,
	p_event_date_to date)
	RETURNS SETOF v_my_persons LANGUAGE plpgsql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_sql text := 'SELECT p.* FROM v_my_persons p WHERE true';
	v_address text := ' AND EXISTS (SELECT 1 FROM persons_address pa JOIN address a ON a.id = pa.address_id'
		|| ' WHERE pa.person_id = p.id AND (pa.valid_from IS NULL OR pa.valid_from <= current_date)'
		|| ' AND (pa.valid_to IS NULL OR pa.valid_to >= current_date) AND ';
	v_mbs text := ' EXISTS (SELECT 1 FROM v_my_donations d JOIN v_donation_types dt ON dt.id = d.type_id'
		|| ' WHERE d.person_id = p.id AND dt.is_mbs_donation AND extract(year FROM d.donation_date) = ';
	v_donation text := ' FROM v_my_donations d WHERE d.person_id = p.id'
		|| ' AND f_in_date_range(d.donation_date, $22, $23) AND ($24 IS NULL OR d.type_id = $24)';
BEGIN
	IF p_lastname IS NOT NULL THEN
		v_sql := v_sql || ' AND (p.lastname ILIKE $1 OR p.maiden_name ILIKE $1)';
	END IF;
	IF p_firstname IS NOT NULL THEN
		v_sql := v_sql || ' AND p.firstname ILIKE $2';
	END IF;
	IF p_code IS NOT NULL THEN
		v_sql := v_sql || ' AND p.code ILIKE f_name_pattern($3)';
	END IF;
	IF p_congregation_id IS NOT NULL THEN
		v_sql := v_sql || ' AND EXISTS (SELECT 1 FROM congregations_members cm WHERE cm.person_id = p.id'
			|| ' AND cm.congregation_id = $4 AND cm.end_date IS NULL)';
	END IF;
	IF p_full_member_last_year IS NOT NULL THEN
		v_sql := v_sql || ' AND ' || CASE WHEN p_full_member_last_year THEN '' ELSE 'NOT' END
			|| v_mbs || 'extract(year FROM current_date) - 1)';
	END IF;
	IF p_full_member_this_year IS NOT NULL THEN
		v_sql := v_sql || ' AND ' || CASE WHEN p_full_member_this_year THEN '' ELSE 'NOT' END
			|| v_mbs || 'extract(year FROM current_date))';
	END IF;
	IF p_age_from IS NOT NULL THEN
		v_sql := v_sql || ' AND extract(year FROM age(coalesce(p.deathdate, current_date), p.birthdate)) >= $7';
	END IF;
	IF p_age_to IS NOT NULL THEN
		v_sql := v_sql || ' AND extract(year FROM age(coalesce(p.deathdate, current_date), p.birthdate)) <= $8';
	END IF;
	IF coalesce(p_day_of_birth_from, p_month_of_birth_from, p_day_of_birth_to, p_month_of_birth_to) IS NOT NULL THEN
		v_sql := v_sql || ' AND f_in_birthday_range(p.birthdate, $9, $10, $11, $12)';
	END IF;
	IF p_city IS NOT NULL THEN
		v_sql := v_sql || v_address || 'a.city ILIKE f_name_pattern($13))';
	END IF;
	IF p_postcode IS NOT NULL THEN
		v_sql := v_sql || v_address || 'a.postcode ILIKE $14 || ''%'')';
	END IF;
	IF p_comment IS NOT NULL THEN
		v_sql := v_sql || ' AND p.comment ILIKE f_name_pattern($15)';
	END IF;
	IF p_sex IS NOT NULL THEN
		v_sql := v_sql || ' AND p.sex = $16';
	END IF;
	IF nullif(trim(both ';' FROM p_positive_attributes), '') IS NOT NULL THEN
		v_sql := v_sql || ' AND NOT EXISTS (SELECT 1 FROM unnest(string_to_array(trim(both '';'' FROM $17), '';'')::integer[]) x'
			|| ' WHERE NOT EXISTS (SELECT 1 FROM persons_attributes pat WHERE pat.person_id = p.id AND pat.attribute_id = x))';
	END IF;
	IF nullif(trim(both ';' FROM p_negative_attributes), '') IS NOT NULL THEN
		v_sql := v_sql || ' AND NOT EXISTS (SELECT 1 FROM persons_attributes pat WHERE pat.person_id = p.id'
			|| ' AND pat.attribute_id = ANY (string_to_array(trim(both '';'' FROM $18), '';'')::integer[]))';
	END IF;
	IF p_group_id IS NOT NULL THEN
		v_sql := v_sql || ' AND EXISTS (SELECT 1 FROM persons_groups pg WHERE pg.person_id = p.id'
			|| ' AND pg.group_id = $19 AND pg.end_date IS NULL)';
	END IF;
	IF p_donation_from IS NOT NULL OR p_donation_to IS NOT NULL THEN
		v_sql := v_sql || ' AND (SELECT coalesce(sum(d.amount), 0)' || v_donation || ')'
			|| ' BETWEEN coalesce($20, 0) AND coalesce($21, ''infinity''::real)';
	ELSIF coalesce(p_donation_date_from, p_donation_date_to) IS NOT NULL OR p_donation_type_id IS NOT NULL THEN
		v_sql := v_sql || ' AND EXISTS (SELECT 1' || v_donation || ')';
	END IF;
	IF coalesce(p_death_date_from, p_death_date_to) IS NOT NULL THEN
		v_sql := v_sql || ' AND f_in_date_range(p.deathdate, $25, $26)';
	END IF;
	IF p_event_type IS NOT NULL OR coalesce(p_event_date_from, p_event_date_to) IS NOT NULL THEN
		-- v_all_events.type: 0 baptism, 1 confirmation, 2 funeral, 3 wedding
		v_sql := v_sql || ' AND EXISTS (SELECT 1 FROM v_all_events e WHERE e.person_id = p.id'
			|| ' AND ($27 IS NULL OR e.type = (ARRAY[0, 1, 3, 2])[$27])'
			|| ' AND f_in_date_range(e.event_date, $28, $29))';
	END IF;
	RETURN QUERY EXECUTE v_sql || ' ORDER BY p.lastname, p.firstname, p.birthdate'
		USING p_lastname, p_firstname, p_code, p_congregation_id, p_full_member_last_year, p_full_member_this_year,
			p_age_from, p_age_to, p_day_of_birth_from, p_month_of_birth_from, p_day_of_birth_to, p_month_of_birth_to,
			p_city, p_postcode, p_comment, p_sex, p_positive_attributes, p_negative_attributes, p_group_id,
			p_donation_from, p_donation_to, p_donation_date_from, p_donation_date_to, p_donation_type_id,
			p_death_date_from, p_death_date_to, p_event_type, p_event_date_from, p_event_date_to;
END
$$;

-- keeps the search result in the session's temporary table person_search (to join with other queries);
-- returns the number of persons found
CREATE FUNCTION prepare_person_search(p_lastname text, p_firstname text, p_code text, p_congregation_id integer,
	p_full_member_last_year boolean, p_full_member_this_year boolean, p_age_from integer, p_age_to integer,
	p_day_of_birth_from integer, p_month_of_birth_from integer, p_day_of_birth_to integer,
	p_month_of_birth_to integer, p_city text, p_postcode text, p_comment text, p_sex integer,
	p_positive_attributes text, p_negative_attributes text, p_group_id integer, p_donation_from real,
	p_donation_to real, p_donation_date_from date, p_donation_date_to date, p_donation_type_id integer,
	p_death_date_from date, p_death_date_to date, p_event_type integer, p_event_date_from date,
	p_event_date_to date)
	RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_count integer;
BEGIN
	IF to_regclass('pg_temp.person_search') IS NOT NULL THEN
		DROP TABLE pg_temp.person_search;
	END IF;
	CREATE TEMPORARY TABLE person_search AS
		SELECT * FROM f_search_person_test(p_lastname, p_firstname, p_code, p_congregation_id,
			p_full_member_last_year, p_full_member_this_year, p_age_from, p_age_to, p_day_of_birth_from,
			p_month_of_birth_from, p_day_of_birth_to, p_month_of_birth_to, p_city, p_postcode, p_comment, p_sex,
			p_positive_attributes, p_negative_attributes, p_group_id, p_donation_from, p_donation_to,
			p_donation_date_from, p_donation_date_to, p_donation_type_id, p_death_date_from, p_death_date_to,
			p_event_type, p_event_date_from, p_event_date_to);
	GET DIAGNOSTICS v_count = ROW_COUNT;
	RETURN v_count;
END
$$;

-- persons.is_fully_qualified: a membership donation (donation type is_mbs_donation) this year or last year.
-- Run at every login.
CREATE FUNCTION update_fully_qualified()
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	UPDATE persons p SET is_fully_qualified = x.q
	FROM (SELECT p2.id, EXISTS (SELECT 1 FROM donations d JOIN donation_types dt ON dt.id = d.type_id
			WHERE d.person_id = p2.id AND dt.is_mbs_donation
				AND d.donation_date >= make_date(extract(year FROM current_date)::integer - 1, 1, 1)) AS q
		FROM persons p2) x
	WHERE x.id = p.id AND p.is_fully_qualified IS DISTINCT FROM x.q;
END
$$;

--------------------------------------------------------------------------------------------------------------
-- Seed rows the code relies on
--------------------------------------------------------------------------------------------------------------

-- ACreateFamily and VBaptismEdit set 1 parent, 2 spouse, 3 sibling, 4 godparent; the person statement reads 10
INSERT INTO relationship_types (id, name, reverse_name, base_type) VALUES
	(1, 'Vanem', NULL, 0),
	(2, 'Abikaasa', NULL, 1),
	(3, 'Õde/vend', NULL, 2),
	(4, 'Ristivanem', 'Ristilaps', 2),
	(10, 'Elukaaslane', NULL, 2);

INSERT INTO nationalities (name) VALUES ('eestlane'), ('venelane'), ('ukrainlane'), ('valgevenelane'), ('soomlane'),
	('lätlane'), ('leedulane'), ('sakslane'), ('rootslane'), ('muu');
INSERT INTO religions (name) VALUES ('luterlane'), ('õigeusklik'), ('roomakatoliiklane'), ('baptist'), ('metodist'),
	('adventist'), ('nelipühilane'), ('muu');
INSERT INTO citizenships (name) VALUES ('Eesti'), ('Venemaa'), ('Soome'), ('Läti'), ('Leedu'), ('Ukraina'),
	('Saksamaa'), ('Rootsi'), ('määratlemata'), ('muu');
INSERT INTO roles (name) VALUES ('Juhataja'), ('Liige'), ('Abiline'), ('Õpetaja'), ('Organist'), ('Tunnistaja');
INSERT INTO group_names (name) VALUES ('Koor'), ('Leerirühm'), ('Pühapäevakool'), ('Nõukogu'), ('Juhatus'),
	('Revisjonikomisjon'), ('Noortering'), ('Piibliring');

--------------------------------------------------------------------------------------------------------------
-- Privileges of the logins (db/create.sh grants the views and functions after loading every file)
--------------------------------------------------------------------------------------------------------------

-- base tables that the code reads directly
GRANT SELECT ON persons, relationships, congregations, congregations_members, address, persons_address, banks,
	bank_accounts TO koguja_user;
