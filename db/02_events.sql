-- Koguja database schema, part 2: baptisms, confirmations, weddings, funerals and donations, and the views
-- across events (v_all_events, v_all_person_history).
--
-- Loaded by db/create.sh (as a PostgreSQL superuser, which owns every object) after db/01_core.sql, whose
-- access functions it uses.
--
-- Access model
--   An event record belongs to the congregation that registered it (reg_congregation_id: the congregation the
--   user worked in when creating it). congregation_id / congregation_name tell where the event took place
--   (a placeholder record of another congregation has only a name). A user's level over an event record is the
--   highest of the levels in those two congregations and over the persons the record is about (the baptised,
--   the bride and groom...). A donation belongs to its congregation_id.
--   The v_my_* views show the records the user has some level over; write functions need level 1 (write).
-- History
--   A modify or delete first copies the old row into <table>_history with f_keep_history (db/01_core.sql), as
--   for persons; the v_my_*_history views show them (id = history row id, <kind>_id = the record's id).
-- Document numbers
--   '<year>-<n>': n counts up per congregation (the event's congregation_id) within the current year.

SET client_min_messages = warning;

--------------------------------------------------------------------------------------------------------------
-- Shared pieces
--------------------------------------------------------------------------------------------------------------

-- the logged-in user's level over an event record: NULL no access, else the highest of the levels in the
-- registering congregation, in the congregation of the event and over the persons of the record
CREATE FUNCTION f_event_level(p_reg_congregation_id integer, p_congregation_id integer, p_person_id integer,
	p_person2_id integer DEFAULT NULL)
	RETURNS integer LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT greatest(f_user_cong_level(p_reg_congregation_id), f_user_cong_level(p_congregation_id),
		f_user_person_level(p_person_id), f_user_person_level(p_person2_id));
$$;

-- the next document number of the table for the congregation in the current year ('<year>-<n>');
-- NULL without a congregation. Numbers of changed and deleted records are not reused.
CREATE FUNCTION f_next_doc_nr(p_table text, p_congregation_id integer)
	RETURNS text LANGUAGE plpgsql STABLE SET search_path = public, pg_temp AS $$
DECLARE
	v_year text := extract(year FROM current_date)::integer::text;
	v_last integer;
BEGIN
	IF p_congregation_id IS NULL THEN
		RETURN NULL;
	END IF;
	EXECUTE format('SELECT max(substring(doc_nr FROM ''-(\d+)$'')::integer) FROM (SELECT doc_nr FROM %I'
		|| ' WHERE congregation_id = $1 UNION ALL SELECT doc_nr FROM %I WHERE congregation_id = $1) d'
		|| ' WHERE doc_nr ~ (''^'' || $2 || ''-\d+$'')', p_table, p_table || '_history')
		INTO v_last USING p_congregation_id, v_year;
	RETURN v_year || '-' || (coalesce(v_last, 0) + 1);
END
$$;

-- the number after the given document number (its last digits counted up)
CREATE FUNCTION get_next_doc_nr(p_doc_nr text)
	RETURNS text LANGUAGE sql IMMUTABLE AS $$
	SELECT CASE WHEN p_doc_nr ~ '\d+$'
		THEN regexp_replace(p_doc_nr, '\d+$', '') || (substring(p_doc_nr FROM '(\d+)$')::bigint + 1)
		ELSE p_doc_nr || '1' END;
$$;

-- sort key of a document number, so that '2024-9' < '2024-10'
CREATE FUNCTION f_doc_nr_key(p_doc_nr text)
	RETURNS text LANGUAGE sql IMMUTABLE AS $$
	SELECT regexp_replace(regexp_replace(p_doc_nr, '(\d+)', '000000000\1', 'g'), '0*(\d{10})', '\1', 'g');
$$;

-- a document number within the range (NULL bounds are not used)
CREATE FUNCTION f_in_doc_nr_range(p_doc_nr text, p_from text, p_to text)
	RETURNS boolean LANGUAGE sql IMMUTABLE AS $$
	SELECT (p_from IS NULL OR f_doc_nr_key(p_doc_nr) >= f_doc_nr_key(p_from))
		AND (p_to IS NULL OR f_doc_nr_key(p_doc_nr) <= f_doc_nr_key(p_to));
$$;

-- an event time within the searched times (NULL bounds are not used)
CREATE FUNCTION f_in_time_range(p_start time, p_end time, p_from time, p_to time)
	RETURNS boolean LANGUAGE sql IMMUTABLE AS $$
	SELECT (p_from IS NULL OR p_start >= p_from) AND (p_to IS NULL OR coalesce(p_end, p_start) <= p_to);
$$;

--------------------------------------------------------------------------------------------------------------
-- Donation types, intended uses and donations (the events refer to donations)
--------------------------------------------------------------------------------------------------------------

-- is_mbs_donation: a membership donation (liikmeannetus), which makes a full member
CREATE TABLE donation_types (
	id serial PRIMARY KEY,
	name text NOT NULL,
	is_mbs_donation boolean NOT NULL DEFAULT false
);

-- what a congregation's donations are meant for
CREATE TABLE donation_intended_uses (
	id serial PRIMARY KEY,
	name text NOT NULL,
	congregation_id integer NOT NULL REFERENCES congregations(id) ON DELETE CASCADE
);

-- donation_from: 0 a person, 1 a group, 2 anonymous; payment_method: the bank account (payment method)
CREATE TABLE donations (
	id serial PRIMARY KEY,
	doc_nr text,
	type_id integer REFERENCES donation_types(id),
	intended_use_id integer REFERENCES donation_intended_uses(id),
	donation_from integer CHECK (donation_from IN (0, 1, 2)),
	person_id integer REFERENCES persons(id) ON DELETE SET NULL,
	group_id integer REFERENCES groups(id) ON DELETE SET NULL,
	group_name text,
	congregation_id integer NOT NULL REFERENCES congregations(id) ON DELETE CASCADE,
	donation_date date,
	donation_object text,
	amount numeric(12, 2),
	is_approx_amount boolean,
	is_tax_returned boolean,
	payment_method integer REFERENCES bank_accounts(id),
	comment text,
	book text,
	page text,
	modified_comment text,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);
CREATE INDEX donations_person ON donations(person_id);
CREATE INDEX donations_congregation ON donations(congregation_id);

CREATE TABLE donations_history (
	LIKE donations,
	history_id serial PRIMARY KEY,
	deleted boolean NOT NULL DEFAULT false
);
CREATE INDEX donations_history_donation ON donations_history(id);

CREATE VIEW v_donation_types AS SELECT id, name, is_mbs_donation FROM donation_types ORDER BY name;

-- the intended uses of the congregations the user may access
CREATE VIEW v_donation_intended_uses AS
	SELECT id, name, congregation_id
	FROM donation_intended_uses
	WHERE f_user_cong_level(congregation_id) IS NOT NULL
	ORDER BY name;

-- the donations of the congregations the user may access
CREATE VIEW v_my_donations AS
	SELECT d.id, d.doc_nr, d.type_id, d.intended_use_id, d.donation_from, d.person_id,
		p.firstname AS person_firstname, p.lastname AS person_lastname, p.birthdate AS person_birthdate,
		p.code AS person_code, d.group_id, coalesce(g.name, d.group_name) AS group_name, d.congregation_id,
		d.donation_date, d.donation_object, d.amount, d.is_approx_amount, d.is_tax_returned, d.payment_method,
		d.comment, d.book, d.page, d.modified_comment, d.modified_on, d.modified_by
	FROM donations d
	LEFT JOIN persons p ON p.id = d.person_id
	LEFT JOIN groups g ON g.id = d.group_id
	WHERE f_user_cong_level(d.congregation_id) IS NOT NULL;

-- the earlier versions of those donations (id: the history row, donation_id: the donation)
CREATE VIEW v_my_donations_history AS
	SELECT h.history_id AS id, h.id AS donation_id, h.doc_nr, h.type_id, h.intended_use_id, h.donation_from,
		h.person_id, p.firstname AS person_firstname, p.lastname AS person_lastname,
		p.birthdate AS person_birthdate, p.code AS person_code, h.group_id,
		coalesce(g.name, h.group_name) AS group_name, h.congregation_id, h.donation_date, h.donation_object,
		h.amount, h.is_approx_amount, h.is_tax_returned, h.payment_method, h.comment, h.book, h.page,
		h.modified_comment, h.modified_on, h.modified_by
	FROM donations_history h
	LEFT JOIN persons p ON p.id = h.person_id
	LEFT JOIN groups g ON g.id = h.group_id
	WHERE f_user_cong_level(h.congregation_id) IS NOT NULL
	ORDER BY h.modified_on DESC, h.history_id DESC;

-- the donations with the names of their type
CREATE VIEW v_donations_and_types AS
	SELECT d.*, t.name AS type_name
	FROM v_my_donations d
	LEFT JOIN donation_types t ON t.id = d.type_id;

-- INF4 declaration: last year's tax-returnable donations of each person to each congregation, summed
CREATE VIEW v_inf4_donations AS
	SELECT d.person_firstname, d.person_lastname, d.person_code, sum(d.amount) AS amount,
		d.congregation_id, 0 AS donation_from, true AS is_tax_returned
	FROM v_my_donations d
	WHERE d.donation_from = 0 AND d.person_id IS NOT NULL AND d.is_tax_returned
		AND extract(year FROM d.donation_date) = extract(year FROM current_date) - 1
	GROUP BY d.person_id, d.person_firstname, d.person_lastname, d.person_code, d.congregation_id;

CREATE FUNCTION check_user_donation(p_permission integer, p_donation_id integer, p_raise boolean)
	RETURNS boolean LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_check_level(p_permission, (SELECT f_user_cong_level(congregation_id) FROM donations WHERE id = p_donation_id),
		p_raise, 'annetusele', p_donation_id);
$$;

CREATE FUNCTION get_next_donation_doc_nr(p_congregation_id integer)
	RETURNS text LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_next_doc_nr('donations', p_congregation_id);
$$;

CREATE FUNCTION create_donation(p_congregation_id integer, p_doc_nr text, p_type_id integer, p_intended_use_id integer,
	p_donation_from integer, p_person_id integer, p_group_id integer, p_group_name text, p_donation_date date,
	p_donation_object text, p_amount double precision, p_is_approx_amount boolean, p_is_tax_returned boolean,
	p_payment_method integer, p_comment text, p_book text, p_page text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_cong(1, p_congregation_id, true);
	INSERT INTO donations (congregation_id, doc_nr, type_id, intended_use_id, donation_from, person_id, group_id,
		group_name, donation_date, donation_object, amount, is_approx_amount, is_tax_returned, payment_method,
		comment, book, page)
	VALUES (p_congregation_id, p_doc_nr, p_type_id, p_intended_use_id, p_donation_from, p_person_id, p_group_id,
		p_group_name, p_donation_date, p_donation_object, p_amount, p_is_approx_amount, p_is_tax_returned,
		p_payment_method, p_comment, p_book, p_page)
	RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_donation(p_id integer, p_congregation_id integer, p_type_id integer, p_intended_use_id integer,
	p_donation_from integer, p_person_id integer, p_group_id integer, p_group_name text, p_donation_date date,
	p_donation_object text, p_amount double precision, p_is_approx_amount boolean, p_is_tax_returned boolean,
	p_payment_method integer, p_comment text, p_book text, p_page text, p_modified_comment text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_donation(1, p_id, true);
	PERFORM check_user_cong(1, p_congregation_id, true);
	PERFORM f_keep_history('donations', p_id, p_modified_comment, false);
	UPDATE donations SET congregation_id = p_congregation_id, type_id = p_type_id, intended_use_id = p_intended_use_id,
		donation_from = p_donation_from, person_id = p_person_id, group_id = p_group_id, group_name = p_group_name,
		donation_date = p_donation_date, donation_object = p_donation_object, amount = p_amount,
		is_approx_amount = p_is_approx_amount, is_tax_returned = p_is_tax_returned, payment_method = p_payment_method,
		comment = p_comment, book = p_book, page = p_page,
		modified_comment = p_modified_comment, modified_on = now(), modified_by = session_user
	WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_donation(p_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_donation(1, p_id, true);
	PERFORM f_keep_history('donations', p_id, NULL, true);
	DELETE FROM donations WHERE id = p_id;
END
$$;

-- donation types are shared by all congregations: the superuser keeps them
CREATE FUNCTION create_donation_type(p_name text, p_is_mbs_donation boolean)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM f_require_superuser();
	INSERT INTO donation_types (name, is_mbs_donation) VALUES (p_name, coalesce(p_is_mbs_donation, false))
		RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_donation_type(p_id integer, p_name text, p_is_mbs_donation boolean)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_require_superuser();
	UPDATE donation_types SET name = p_name, is_mbs_donation = coalesce(p_is_mbs_donation, false) WHERE id = p_id;
	RETURN p_id;
END
$$;

-- a type that donations use cannot be deleted (foreign key)
CREATE FUNCTION delete_donation_type(p_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM f_require_superuser();
	DELETE FROM donation_types WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION create_donation_intended_use(p_name text, p_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_cong(1, p_congregation_id, true);
	INSERT INTO donation_intended_uses (name, congregation_id) VALUES (p_name, p_congregation_id) RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_donation_intended_use(p_id integer, p_name text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_cong(1, (SELECT congregation_id FROM donation_intended_uses WHERE id = p_id), true);
	UPDATE donation_intended_uses SET name = p_name WHERE id = p_id;
	RETURN p_id;
END
$$;

-- an intended use that donations use cannot be deleted (foreign key)
CREATE FUNCTION delete_donation_intended_use(p_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_cong(1, (SELECT congregation_id FROM donation_intended_uses WHERE id = p_id), true);
	DELETE FROM donation_intended_uses WHERE id = p_id;
	RETURN p_id;
END
$$;

-- the donations that match every given criterion (NULL: not used); names as patterns
CREATE FUNCTION f_search_donation(p_donation_from integer, p_lastname text, p_firstname text, p_group_id integer,
	p_date_from date, p_date_to date, p_congregation_id integer, p_amount_from double precision,
	p_amount_to double precision)
	RETURNS SETOF v_my_donations LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT d.*
	FROM v_my_donations d
	WHERE (p_donation_from IS NULL OR d.donation_from = p_donation_from)
		AND (f_name_pattern(p_lastname) IS NULL OR d.person_lastname ILIKE f_name_pattern(p_lastname))
		AND (f_name_pattern(p_firstname) IS NULL OR d.person_firstname ILIKE f_name_pattern(p_firstname))
		AND (p_group_id IS NULL OR d.group_id = p_group_id)
		AND f_in_date_range(d.donation_date, p_date_from, p_date_to)
		AND (p_congregation_id IS NULL OR d.congregation_id = p_congregation_id)
		AND (p_amount_from IS NULL OR d.amount >= p_amount_from)
		AND (p_amount_to IS NULL OR d.amount <= p_amount_to)
	ORDER BY d.donation_date DESC, d.id DESC;
$$;

-- the earlier versions of donations that match, changed within p_history_from .. p_history_to
CREATE FUNCTION f_search_donation_history(p_donation_from integer, p_lastname text, p_firstname text,
	p_group_id integer, p_date_from date, p_date_to date, p_congregation_id integer, p_amount_from double precision,
	p_amount_to double precision, p_history_from date, p_history_to date)
	RETURNS SETOF v_my_donations_history LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT d.*
	FROM v_my_donations_history d
	WHERE (p_donation_from IS NULL OR d.donation_from = p_donation_from)
		AND (f_name_pattern(p_lastname) IS NULL OR d.person_lastname ILIKE f_name_pattern(p_lastname))
		AND (f_name_pattern(p_firstname) IS NULL OR d.person_firstname ILIKE f_name_pattern(p_firstname))
		AND (p_group_id IS NULL OR d.group_id = p_group_id)
		AND f_in_date_range(d.donation_date, p_date_from, p_date_to)
		AND (p_congregation_id IS NULL OR d.congregation_id = p_congregation_id)
		AND (p_amount_from IS NULL OR d.amount >= p_amount_from)
		AND (p_amount_to IS NULL OR d.amount <= p_amount_to)
		AND f_in_date_range(d.modified_on::date, p_history_from, p_history_to)
	ORDER BY d.modified_on DESC, d.id DESC;
$$;

--------------------------------------------------------------------------------------------------------------
-- Baptisms
--------------------------------------------------------------------------------------------------------------

-- state: 0 registered, 1 ready, 2 completed, 3 cancelled (DomEvent)
CREATE TABLE baptisms (
	id serial PRIMARY KEY,
	reg_congregation_id integer NOT NULL REFERENCES congregations(id) ON DELETE CASCADE,
	doc_nr text,
	congregation_id integer REFERENCES congregations(id) ON DELETE SET NULL,
	congregation_name text,
	application_date date,
	state integer,
	event_date date,
	event_date_fuzzy_end date,
	event_start time,
	event_end time,
	donation_id integer REFERENCES donations(id) ON DELETE SET NULL,
	scriptural_passage text,
	legitimation text,
	officiant_id integer REFERENCES persons(id) ON DELETE SET NULL,
	location_id integer REFERENCES locations(id) ON DELETE SET NULL,
	comment text,
	person_id integer REFERENCES persons(id) ON DELETE SET NULL,
	-- the person's data of a record that is linked to no person
	person_firstname text,
	person_lastname text,
	person_birthdate date,
	person_code text,
	is_godfather boolean,
	book text,
	page text,
	modified_comment text,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);
CREATE INDEX baptisms_person ON baptisms(person_id);

CREATE TABLE baptisms_history (
	LIKE baptisms,
	history_id serial PRIMARY KEY,
	deleted boolean NOT NULL DEFAULT false
);
CREATE INDEX baptisms_history_baptism ON baptisms_history(id);

CREATE TABLE baptisms_participants (
	id serial PRIMARY KEY,
	baptism_id integer NOT NULL REFERENCES baptisms(id) ON DELETE CASCADE,
	person_id integer REFERENCES persons(id) ON DELETE CASCADE,
	role_id integer REFERENCES roles(id) ON DELETE SET NULL
);
CREATE INDEX baptisms_participants_baptism ON baptisms_participants(baptism_id);

CREATE TABLE baptisms_godparents (
	baptism_id integer NOT NULL REFERENCES baptisms(id) ON DELETE CASCADE,
	person_id integer NOT NULL REFERENCES persons(id) ON DELETE CASCADE,
	PRIMARY KEY (baptism_id, person_id)
);

CREATE VIEW v_my_baptisms AS
	SELECT b.id, b.doc_nr, b.congregation_id,
		coalesce(c.name, b.congregation_name) AS congregation_name, b.application_date, b.state, b.event_date,
		b.event_date_fuzzy_end, b.event_start, b.event_end, b.donation_id, b.scriptural_passage, b.legitimation,
		b.officiant_id, b.location_id, b.comment, b.person_id, coalesce(p.firstname, b.person_firstname) AS person_firstname,
		coalesce(p.lastname, b.person_lastname) AS person_lastname, coalesce(p.birthdate, b.person_birthdate) AS person_birthdate, coalesce(p.code, b.person_code) AS person_code, b.is_godfather,
		b.book, b.page, b.modified_comment, b.modified_on, b.modified_by
	FROM baptisms b
	LEFT JOIN congregations c ON c.id = b.congregation_id
	LEFT JOIN persons p ON p.id = b.person_id
	WHERE f_event_level(b.reg_congregation_id, b.congregation_id, b.person_id) IS NOT NULL;

CREATE VIEW v_my_baptisms_history AS
	SELECT h.history_id AS id, h.id AS baptism_id, h.congregation_id,
		coalesce(c.name, h.congregation_name) AS congregation_name, h.application_date, h.state, h.event_date,
		h.event_date_fuzzy_end, h.event_start, h.event_end, h.donation_id, h.scriptural_passage, h.legitimation,
		h.officiant_id, h.location_id, h.comment, h.person_id, coalesce(p.firstname, h.person_firstname) AS person_firstname,
		coalesce(p.lastname, h.person_lastname) AS person_lastname, coalesce(p.birthdate, h.person_birthdate) AS person_birthdate, coalesce(p.code, h.person_code) AS person_code, h.is_godfather,
		h.modified_comment, h.modified_on, h.modified_by, h.deleted
	FROM baptisms_history h
	LEFT JOIN congregations c ON c.id = h.congregation_id
	LEFT JOIN persons p ON p.id = h.person_id
	WHERE f_event_level(h.reg_congregation_id, h.congregation_id, h.person_id) IS NOT NULL
	ORDER BY h.modified_on DESC, h.history_id DESC;

CREATE VIEW v_baptisms_participants AS
	SELECT bp.id, bp.baptism_id, bp.person_id, bp.role_id, p.firstname AS person_firstname,
		p.lastname AS person_lastname, p.deathdate AS person_deathdate
	FROM baptisms_participants bp
	LEFT JOIN persons p ON p.id = bp.person_id
	WHERE bp.baptism_id IN (SELECT id FROM v_my_baptisms)
	ORDER BY bp.id;

-- the godparents (id: the person)
CREATE VIEW v_baptisms_godparents AS
	SELECT p.id, p.firstname, p.lastname, g.baptism_id
	FROM baptisms_godparents g
	JOIN persons p ON p.id = g.person_id
	WHERE g.baptism_id IN (SELECT id FROM v_my_baptisms)
	ORDER BY p.lastname, p.firstname;

CREATE FUNCTION check_user_baptism(p_permission integer, p_baptism_id integer, p_raise boolean)
	RETURNS boolean LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_check_level(p_permission,
		(SELECT f_event_level(reg_congregation_id, congregation_id, person_id) FROM baptisms WHERE id = p_baptism_id),
		p_raise, 'ristimisele', p_baptism_id);
$$;

CREATE FUNCTION get_next_baptism_doc_nr(p_congregation_id integer)
	RETURNS text LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_next_doc_nr('baptisms', p_congregation_id);
$$;

-- p_reg_congregation_id: the congregation the user works in, which registers the record
CREATE FUNCTION create_baptism(p_reg_congregation_id integer, p_doc_nr text, p_congregation_id integer,
	p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
	p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
	p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_person_id integer,
	p_is_godfather boolean, p_book text, p_page text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_cong(1, p_reg_congregation_id, true);
	INSERT INTO baptisms (reg_congregation_id, doc_nr, congregation_id, congregation_name, application_date, state,
		event_date, event_date_fuzzy_end, event_start, event_end, scriptural_passage, legitimation, officiant_id,
		location_id, comment, person_id, is_godfather, book, page)
	VALUES (p_reg_congregation_id, p_doc_nr, p_congregation_id, p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment, p_person_id, p_is_godfather, p_book, p_page)
	RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

-- p_current_congregation_id: the congregation the user works in (the access is the record's)
CREATE FUNCTION modify_baptism(p_id integer, p_current_congregation_id integer, p_congregation_id integer,
	p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
	p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
	p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_person_id integer,
	p_is_godfather boolean, p_book text, p_page text, p_modified_comment text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_baptism(1, p_id, true);
	PERFORM f_keep_history('baptisms', p_id, p_modified_comment, false);
	UPDATE baptisms SET congregation_id = p_congregation_id, congregation_name = p_congregation_name,
		application_date = p_application_date, state = p_state, event_date = p_event_date,
		event_date_fuzzy_end = p_event_date_fuzzy_end, event_start = p_event_start, event_end = p_event_end,
		scriptural_passage = p_scriptural_passage, legitimation = p_legitimation, officiant_id = p_officiant_id,
		location_id = p_location_id, comment = p_comment, person_id = p_person_id, is_godfather = p_is_godfather,
		book = p_book, page = p_page,
		modified_comment = p_modified_comment, modified_on = now(), modified_by = session_user
	WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_baptism(p_id integer, p_current_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_baptism(1, p_id, true);
	PERFORM f_keep_history('baptisms', p_id, NULL, true);
	DELETE FROM baptisms WHERE id = p_id;
END
$$;

CREATE FUNCTION create_baptism_participant(p_baptism_id integer, p_person_id integer, p_role_id integer,
	p_current_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_baptism(1, p_baptism_id, true);
	INSERT INTO baptisms_participants (baptism_id, person_id, role_id) VALUES (p_baptism_id, p_person_id, p_role_id)
		RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_baptism_participant(p_id integer, p_baptism_id integer, p_person_id integer, p_role_id integer,
	p_current_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_baptism(1, p_baptism_id, true);
	UPDATE baptisms_participants SET person_id = p_person_id, role_id = p_role_id
		WHERE id = p_id AND baptism_id = p_baptism_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_baptism_participant(p_id integer, p_baptism_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_baptism(1, p_baptism_id, true);
	DELETE FROM baptisms_participants WHERE id = p_id AND baptism_id = p_baptism_id;
END
$$;

CREATE FUNCTION add_baptism_godparent(p_baptism_id integer, p_person_id integer, p_current_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_baptism(1, p_baptism_id, true);
	INSERT INTO baptisms_godparents (baptism_id, person_id) VALUES (p_baptism_id, p_person_id)
		ON CONFLICT (baptism_id, person_id) DO NOTHING;
END
$$;

CREATE FUNCTION remove_baptism_godparent(p_baptism_id integer, p_person_id integer, p_current_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_baptism(1, p_baptism_id, true);
	DELETE FROM baptisms_godparents WHERE baptism_id = p_baptism_id AND person_id = p_person_id;
END
$$;

-- the baptisms that match every given criterion (NULL: not used). Names as patterns; age: the baptised
-- person's age at the event; participants: participants and godparents.
CREATE FUNCTION f_search_baptism(p_doc_nr_from text, p_doc_nr_to text, p_congregation_id integer, p_state integer,
	p_state_except integer, p_event_date_from date, p_event_date_to date, p_application_date_from date,
	p_application_date_to date, p_event_time_from time, p_event_time_to time, p_location_id integer,
	p_lastname text, p_firstname text, p_birthdate date, p_age_from integer, p_age_to integer, p_sex integer,
	p_participant_firstname text, p_participant_lastname text)
	RETURNS SETOF v_my_baptisms LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT b.*
	FROM v_my_baptisms b
	LEFT JOIN persons p ON p.id = b.person_id
	WHERE f_in_doc_nr_range(b.doc_nr, p_doc_nr_from, p_doc_nr_to)
		AND (p_congregation_id IS NULL OR b.congregation_id = p_congregation_id)
		AND (p_state IS NULL OR b.state = p_state)
		AND (p_state_except IS NULL OR b.state IS DISTINCT FROM p_state_except)
		AND f_in_date_range(b.event_date, p_event_date_from, p_event_date_to)
		AND f_in_date_range(b.application_date, p_application_date_from, p_application_date_to)
		AND f_in_time_range(b.event_start, b.event_end, p_event_time_from, p_event_time_to)
		AND (p_location_id IS NULL OR b.location_id = p_location_id)
		AND (f_name_pattern(p_lastname) IS NULL OR b.person_lastname ILIKE f_name_pattern(p_lastname))
		AND (f_name_pattern(p_firstname) IS NULL OR b.person_firstname ILIKE f_name_pattern(p_firstname))
		AND (p_birthdate IS NULL OR b.person_birthdate = p_birthdate)
		AND (p_age_from IS NULL OR extract(year FROM age(b.event_date, b.person_birthdate)) >= p_age_from)
		AND (p_age_to IS NULL OR extract(year FROM age(b.event_date, b.person_birthdate)) <= p_age_to)
		AND (p_sex IS NULL OR p.sex = p_sex)
		AND (coalesce(f_name_pattern(p_participant_firstname), f_name_pattern(p_participant_lastname)) IS NULL
			OR EXISTS (SELECT 1 FROM persons pp
				WHERE (pp.id IN (SELECT person_id FROM baptisms_participants WHERE baptism_id = b.id)
					OR pp.id IN (SELECT person_id FROM baptisms_godparents WHERE baptism_id = b.id))
				AND (f_name_pattern(p_participant_firstname) IS NULL
					OR pp.firstname ILIKE f_name_pattern(p_participant_firstname))
				AND (f_name_pattern(p_participant_lastname) IS NULL
					OR pp.lastname ILIKE f_name_pattern(p_participant_lastname))))
	ORDER BY b.event_date DESC, b.id DESC;
$$;

--------------------------------------------------------------------------------------------------------------
-- Confirmations
--------------------------------------------------------------------------------------------------------------

CREATE TABLE confirmations (
	id serial PRIMARY KEY,
	reg_congregation_id integer NOT NULL REFERENCES congregations(id) ON DELETE CASCADE,
	doc_nr text,
	congregation_id integer REFERENCES congregations(id) ON DELETE SET NULL,
	congregation_name text,
	application_date date,
	state integer,
	event_date date,
	event_date_fuzzy_end date,
	event_start time,
	event_end time,
	donation_id integer REFERENCES donations(id) ON DELETE SET NULL,
	scriptural_passage text,
	legitimation text,
	officiant_id integer REFERENCES persons(id) ON DELETE SET NULL,
	location_id integer REFERENCES locations(id) ON DELETE SET NULL,
	comment text,
	person_id integer REFERENCES persons(id) ON DELETE SET NULL,
	-- the person's data of a record that is linked to no person
	person_firstname text,
	person_lastname text,
	person_birthdate date,
	person_code text,
	mark text,
	book text,
	page text,
	modified_comment text,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);
CREATE INDEX confirmations_person ON confirmations(person_id);

CREATE TABLE confirmations_history (
	LIKE confirmations,
	history_id serial PRIMARY KEY,
	deleted boolean NOT NULL DEFAULT false
);
CREATE INDEX confirmations_history_confirmation ON confirmations_history(id);

CREATE TABLE confirmations_participants (
	id serial PRIMARY KEY,
	confirmation_id integer NOT NULL REFERENCES confirmations(id) ON DELETE CASCADE,
	person_id integer REFERENCES persons(id) ON DELETE CASCADE,
	role_id integer REFERENCES roles(id) ON DELETE SET NULL
);
CREATE INDEX confirmations_participants_confirmation ON confirmations_participants(confirmation_id);

CREATE VIEW v_my_confirmations AS
	SELECT k.id, k.doc_nr, k.congregation_id,
		coalesce(c.name, k.congregation_name) AS congregation_name, k.application_date, k.state, k.event_date,
		k.event_date_fuzzy_end, k.event_start, k.event_end, k.donation_id, k.scriptural_passage, k.legitimation,
		k.officiant_id, k.location_id, k.comment, k.person_id, coalesce(p.firstname, k.person_firstname) AS person_firstname,
		coalesce(p.lastname, k.person_lastname) AS person_lastname, coalesce(p.birthdate, k.person_birthdate) AS person_birthdate, coalesce(p.code, k.person_code) AS person_code, k.mark,
		k.book, k.page, k.modified_comment, k.modified_on, k.modified_by
	FROM confirmations k
	LEFT JOIN congregations c ON c.id = k.congregation_id
	LEFT JOIN persons p ON p.id = k.person_id
	WHERE f_event_level(k.reg_congregation_id, k.congregation_id, k.person_id) IS NOT NULL;

CREATE VIEW v_my_confirmations_history AS
	SELECT h.history_id AS id, h.id AS confirmation_id, h.congregation_id,
		coalesce(c.name, h.congregation_name) AS congregation_name, h.application_date, h.state, h.event_date,
		h.event_date_fuzzy_end, h.event_start, h.event_end, h.donation_id, h.scriptural_passage, h.legitimation,
		h.officiant_id, h.location_id, h.comment, h.person_id, coalesce(p.firstname, h.person_firstname) AS person_firstname,
		coalesce(p.lastname, h.person_lastname) AS person_lastname, coalesce(p.birthdate, h.person_birthdate) AS person_birthdate, coalesce(p.code, h.person_code) AS person_code, h.mark,
		h.modified_comment, h.modified_on, h.modified_by, h.deleted
	FROM confirmations_history h
	LEFT JOIN congregations c ON c.id = h.congregation_id
	LEFT JOIN persons p ON p.id = h.person_id
	WHERE f_event_level(h.reg_congregation_id, h.congregation_id, h.person_id) IS NOT NULL
	ORDER BY h.modified_on DESC, h.history_id DESC;

CREATE VIEW v_confirmations_participants AS
	SELECT kp.id, kp.confirmation_id, kp.person_id, kp.role_id, p.firstname AS person_firstname,
		p.lastname AS person_lastname, p.deathdate AS person_deathdate
	FROM confirmations_participants kp
	LEFT JOIN persons p ON p.id = kp.person_id
	WHERE kp.confirmation_id IN (SELECT id FROM v_my_confirmations)
	ORDER BY kp.id;

CREATE FUNCTION check_user_confirmation(p_permission integer, p_confirmation_id integer, p_raise boolean)
	RETURNS boolean LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_check_level(p_permission,
		(SELECT f_event_level(reg_congregation_id, congregation_id, person_id) FROM confirmations
			WHERE id = p_confirmation_id),
		p_raise, 'leerile', p_confirmation_id);
$$;

CREATE FUNCTION get_next_confirmation_doc_nr(p_congregation_id integer)
	RETURNS text LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_next_doc_nr('confirmations', p_congregation_id);
$$;

CREATE FUNCTION create_confirmation(p_reg_congregation_id integer, p_doc_nr text, p_congregation_id integer,
	p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
	p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
	p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_person_id integer,
	p_mark text, p_book text, p_page text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_cong(1, p_reg_congregation_id, true);
	INSERT INTO confirmations (reg_congregation_id, doc_nr, congregation_id, congregation_name, application_date,
		state, event_date, event_date_fuzzy_end, event_start, event_end, scriptural_passage, legitimation,
		officiant_id, location_id, comment, person_id, mark, book, page)
	VALUES (p_reg_congregation_id, p_doc_nr, p_congregation_id, p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment, p_person_id, p_mark, p_book, p_page)
	RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_confirmation(p_id integer, p_current_congregation_id integer, p_congregation_id integer,
	p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
	p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
	p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_person_id integer,
	p_mark text, p_book text, p_page text, p_modified_comment text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_confirmation(1, p_id, true);
	PERFORM f_keep_history('confirmations', p_id, p_modified_comment, false);
	UPDATE confirmations SET congregation_id = p_congregation_id, congregation_name = p_congregation_name,
		application_date = p_application_date, state = p_state, event_date = p_event_date,
		event_date_fuzzy_end = p_event_date_fuzzy_end, event_start = p_event_start, event_end = p_event_end,
		scriptural_passage = p_scriptural_passage, legitimation = p_legitimation, officiant_id = p_officiant_id,
		location_id = p_location_id, comment = p_comment, person_id = p_person_id, mark = p_mark,
		book = p_book, page = p_page,
		modified_comment = p_modified_comment, modified_on = now(), modified_by = session_user
	WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_confirmation(p_id integer, p_current_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_confirmation(1, p_id, true);
	PERFORM f_keep_history('confirmations', p_id, NULL, true);
	DELETE FROM confirmations WHERE id = p_id;
END
$$;

CREATE FUNCTION create_confirmation_participant(p_confirmation_id integer, p_person_id integer, p_role_id integer,
	p_current_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_confirmation(1, p_confirmation_id, true);
	INSERT INTO confirmations_participants (confirmation_id, person_id, role_id)
		VALUES (p_confirmation_id, p_person_id, p_role_id) RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_confirmation_participant(p_id integer, p_confirmation_id integer, p_person_id integer,
	p_role_id integer, p_current_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_confirmation(1, p_confirmation_id, true);
	UPDATE confirmations_participants SET person_id = p_person_id, role_id = p_role_id
		WHERE id = p_id AND confirmation_id = p_confirmation_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_confirmation_participant(p_id integer, p_confirmation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_confirmation(1, p_confirmation_id, true);
	DELETE FROM confirmations_participants WHERE id = p_id AND confirmation_id = p_confirmation_id;
END
$$;

-- the confirmations that match every given criterion (NULL: not used); as f_search_baptism
CREATE FUNCTION f_search_confirmation(p_doc_nr_from text, p_doc_nr_to text, p_congregation_id integer,
	p_state integer, p_state_except integer, p_event_date_from date, p_event_date_to date,
	p_application_date_from date, p_application_date_to date, p_event_time_from time, p_event_time_to time,
	p_location_id integer, p_lastname text, p_firstname text, p_birthdate date, p_age_from integer,
	p_age_to integer, p_sex integer, p_participant_firstname text, p_participant_lastname text)
	RETURNS SETOF v_my_confirmations LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT k.*
	FROM v_my_confirmations k
	LEFT JOIN persons p ON p.id = k.person_id
	WHERE f_in_doc_nr_range(k.doc_nr, p_doc_nr_from, p_doc_nr_to)
		AND (p_congregation_id IS NULL OR k.congregation_id = p_congregation_id)
		AND (p_state IS NULL OR k.state = p_state)
		AND (p_state_except IS NULL OR k.state IS DISTINCT FROM p_state_except)
		AND f_in_date_range(k.event_date, p_event_date_from, p_event_date_to)
		AND f_in_date_range(k.application_date, p_application_date_from, p_application_date_to)
		AND f_in_time_range(k.event_start, k.event_end, p_event_time_from, p_event_time_to)
		AND (p_location_id IS NULL OR k.location_id = p_location_id)
		AND (f_name_pattern(p_lastname) IS NULL OR k.person_lastname ILIKE f_name_pattern(p_lastname))
		AND (f_name_pattern(p_firstname) IS NULL OR k.person_firstname ILIKE f_name_pattern(p_firstname))
		AND (p_birthdate IS NULL OR k.person_birthdate = p_birthdate)
		AND (p_age_from IS NULL OR extract(year FROM age(k.event_date, k.person_birthdate)) >= p_age_from)
		AND (p_age_to IS NULL OR extract(year FROM age(k.event_date, k.person_birthdate)) <= p_age_to)
		AND (p_sex IS NULL OR p.sex = p_sex)
		AND (coalesce(f_name_pattern(p_participant_firstname), f_name_pattern(p_participant_lastname)) IS NULL
			OR EXISTS (SELECT 1 FROM confirmations_participants kp JOIN persons pp ON pp.id = kp.person_id
				WHERE kp.confirmation_id = k.id
				AND (f_name_pattern(p_participant_firstname) IS NULL
					OR pp.firstname ILIKE f_name_pattern(p_participant_firstname))
				AND (f_name_pattern(p_participant_lastname) IS NULL
					OR pp.lastname ILIKE f_name_pattern(p_participant_lastname))))
	ORDER BY k.event_date DESC, k.id DESC;
$$;

--------------------------------------------------------------------------------------------------------------
-- Weddings
--------------------------------------------------------------------------------------------------------------

-- bride_* / groom_* names: for a bride or groom who is not (yet) linked to a person record;
-- *_marital_status: before the wedding; new_congregation_id: the congregation the couple will belong to
CREATE TABLE weddings (
	id serial PRIMARY KEY,
	reg_congregation_id integer NOT NULL REFERENCES congregations(id) ON DELETE CASCADE,
	doc_nr text,
	congregation_id integer REFERENCES congregations(id) ON DELETE SET NULL,
	congregation_name text,
	application_date date,
	state integer,
	event_date date,
	event_date_fuzzy_end date,
	event_start time,
	event_end time,
	donation_id integer REFERENCES donations(id) ON DELETE SET NULL,
	scriptural_passage text,
	legitimation text,
	officiant_id integer REFERENCES persons(id) ON DELETE SET NULL,
	location_id integer REFERENCES locations(id) ON DELETE SET NULL,
	comment text,
	bride_id integer REFERENCES persons(id) ON DELETE SET NULL,
	bride_firstname text,
	bride_lastname text,
	bride_birthdate date,
	bride_code text,
	bride_marital_status integer,
	groom_id integer REFERENCES persons(id) ON DELETE SET NULL,
	groom_firstname text,
	groom_lastname text,
	groom_birthdate date,
	groom_code text,
	groom_marital_status integer,
	new_congregation_id integer REFERENCES congregations(id) ON DELETE SET NULL,
	marriage_registered boolean,
	marriage_reg_date date,
	marriage_reg_place text,
	marriage_cert_no text,
	marriage_convention_verified boolean,
	book text,
	page text,
	modified_comment text,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);
CREATE INDEX weddings_bride ON weddings(bride_id);
CREATE INDEX weddings_groom ON weddings(groom_id);

CREATE TABLE weddings_history (
	LIKE weddings,
	history_id serial PRIMARY KEY,
	deleted boolean NOT NULL DEFAULT false
);
CREATE INDEX weddings_history_wedding ON weddings_history(id);

CREATE TABLE weddings_participants (
	id serial PRIMARY KEY,
	wedding_id integer NOT NULL REFERENCES weddings(id) ON DELETE CASCADE,
	person_id integer REFERENCES persons(id) ON DELETE CASCADE,
	role_id integer REFERENCES roles(id) ON DELETE SET NULL
);
CREATE INDEX weddings_participants_wedding ON weddings_participants(wedding_id);

-- bride and groom data come from their person records when linked
CREATE VIEW v_my_weddings AS
	SELECT w.id, w.doc_nr, w.congregation_id,
		coalesce(c.name, w.congregation_name) AS congregation_name, w.application_date, w.state, w.event_date,
		w.event_date_fuzzy_end, w.event_start, w.event_end, w.donation_id, w.scriptural_passage, w.legitimation,
		w.officiant_id, w.location_id, w.comment,
		w.bride_id, coalesce(b.firstname, w.bride_firstname) AS bride_firstname,
		coalesce(b.lastname, w.bride_lastname) AS bride_lastname,
		coalesce(b.birthdate, w.bride_birthdate) AS bride_birthdate, coalesce(b.code, w.bride_code) AS bride_code,
		w.bride_marital_status,
		w.groom_id, coalesce(g.firstname, w.groom_firstname) AS groom_firstname,
		coalesce(g.lastname, w.groom_lastname) AS groom_lastname,
		coalesce(g.birthdate, w.groom_birthdate) AS groom_birthdate, coalesce(g.code, w.groom_code) AS groom_code,
		w.groom_marital_status, w.new_congregation_id, w.marriage_registered, w.marriage_reg_date,
		w.marriage_reg_place, w.marriage_cert_no, w.marriage_convention_verified, w.book, w.page,
		w.modified_comment, w.modified_on, w.modified_by
	FROM weddings w
	LEFT JOIN congregations c ON c.id = w.congregation_id
	LEFT JOIN persons b ON b.id = w.bride_id
	LEFT JOIN persons g ON g.id = w.groom_id
	WHERE f_event_level(w.reg_congregation_id, w.congregation_id, w.bride_id, w.groom_id) IS NOT NULL;

CREATE VIEW v_my_weddings_history AS
	SELECT h.history_id AS id, h.id AS wedding_id, h.congregation_id,
		coalesce(c.name, h.congregation_name) AS congregation_name, h.application_date, h.state, h.event_date,
		h.event_date_fuzzy_end, h.event_start, h.event_end, h.donation_id, h.scriptural_passage, h.legitimation,
		h.officiant_id, h.location_id, h.comment,
		h.bride_id, coalesce(b.firstname, h.bride_firstname) AS bride_firstname,
		coalesce(b.lastname, h.bride_lastname) AS bride_lastname,
		coalesce(b.birthdate, h.bride_birthdate) AS bride_birthdate, coalesce(b.code, h.bride_code) AS bride_code,
		h.bride_marital_status,
		h.groom_id, coalesce(g.firstname, h.groom_firstname) AS groom_firstname,
		coalesce(g.lastname, h.groom_lastname) AS groom_lastname,
		coalesce(g.birthdate, h.groom_birthdate) AS groom_birthdate, coalesce(g.code, h.groom_code) AS groom_code,
		h.groom_marital_status, h.new_congregation_id, h.marriage_registered, h.marriage_reg_date,
		h.marriage_reg_place, h.marriage_cert_no, h.marriage_convention_verified,
		h.modified_comment, h.modified_on, h.modified_by, h.deleted
	FROM weddings_history h
	LEFT JOIN congregations c ON c.id = h.congregation_id
	LEFT JOIN persons b ON b.id = h.bride_id
	LEFT JOIN persons g ON g.id = h.groom_id
	WHERE f_event_level(h.reg_congregation_id, h.congregation_id, h.bride_id, h.groom_id) IS NOT NULL
	ORDER BY h.modified_on DESC, h.history_id DESC;

CREATE VIEW v_weddings_participants AS
	SELECT wp.id, wp.wedding_id, wp.person_id, wp.role_id, p.firstname AS person_firstname,
		p.lastname AS person_lastname, p.deathdate AS person_deathdate
	FROM weddings_participants wp
	LEFT JOIN persons p ON p.id = wp.person_id
	WHERE wp.wedding_id IN (SELECT id FROM v_my_weddings)
	ORDER BY wp.id;

CREATE FUNCTION check_user_wedding(p_permission integer, p_wedding_id integer, p_raise boolean)
	RETURNS boolean LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_check_level(p_permission,
		(SELECT f_event_level(reg_congregation_id, congregation_id, bride_id, groom_id) FROM weddings
			WHERE id = p_wedding_id),
		p_raise, 'laulatusele', p_wedding_id);
$$;

CREATE FUNCTION get_next_wedding_doc_nr(p_congregation_id integer)
	RETURNS text LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_next_doc_nr('weddings', p_congregation_id);
$$;

CREATE FUNCTION create_wedding(p_reg_congregation_id integer, p_doc_nr text, p_congregation_id integer,
	p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
	p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
	p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_bride_id integer,
	p_bride_marital_status integer, p_groom_id integer, p_groom_marital_status integer,
	p_new_congregation_id integer, p_marriage_registered boolean, p_marriage_reg_date date,
	p_marriage_reg_place text, p_marriage_cert_no text, p_marriage_convention_verified boolean, p_book text,
	p_page text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_cong(1, p_reg_congregation_id, true);
	INSERT INTO weddings (reg_congregation_id, doc_nr, congregation_id, congregation_name, application_date, state,
		event_date, event_date_fuzzy_end, event_start, event_end, scriptural_passage, legitimation, officiant_id,
		location_id, comment, bride_id, bride_marital_status, groom_id, groom_marital_status, new_congregation_id,
		marriage_registered, marriage_reg_date, marriage_reg_place, marriage_cert_no, marriage_convention_verified,
		book, page)
	VALUES (p_reg_congregation_id, p_doc_nr, p_congregation_id, p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment, p_bride_id, p_bride_marital_status, p_groom_id,
		p_groom_marital_status, p_new_congregation_id, p_marriage_registered, p_marriage_reg_date,
		p_marriage_reg_place, p_marriage_cert_no, p_marriage_convention_verified, p_book, p_page)
	RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_wedding(p_id integer, p_current_congregation_id integer, p_congregation_id integer,
	p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
	p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
	p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_bride_id integer,
	p_bride_marital_status integer, p_groom_id integer, p_groom_marital_status integer,
	p_new_congregation_id integer, p_marriage_registered boolean, p_marriage_reg_date date,
	p_marriage_reg_place text, p_marriage_cert_no text, p_marriage_convention_verified boolean, p_book text,
	p_page text, p_modified_comment text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_wedding(1, p_id, true);
	PERFORM f_keep_history('weddings', p_id, p_modified_comment, false);
	UPDATE weddings SET congregation_id = p_congregation_id, congregation_name = p_congregation_name,
		application_date = p_application_date, state = p_state, event_date = p_event_date,
		event_date_fuzzy_end = p_event_date_fuzzy_end, event_start = p_event_start, event_end = p_event_end,
		scriptural_passage = p_scriptural_passage, legitimation = p_legitimation, officiant_id = p_officiant_id,
		location_id = p_location_id, comment = p_comment, bride_id = p_bride_id,
		bride_marital_status = p_bride_marital_status, groom_id = p_groom_id,
		groom_marital_status = p_groom_marital_status, new_congregation_id = p_new_congregation_id,
		marriage_registered = p_marriage_registered, marriage_reg_date = p_marriage_reg_date,
		marriage_reg_place = p_marriage_reg_place, marriage_cert_no = p_marriage_cert_no,
		marriage_convention_verified = p_marriage_convention_verified, book = p_book, page = p_page,
		modified_comment = p_modified_comment, modified_on = now(), modified_by = session_user
	WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_wedding(p_id integer, p_current_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_wedding(1, p_id, true);
	PERFORM f_keep_history('weddings', p_id, NULL, true);
	DELETE FROM weddings WHERE id = p_id;
END
$$;

-- a wedding entered on a person's card (VPersonEdit): the data of the bride and groom, linked or not
CREATE FUNCTION create_person_wedding(p_reg_congregation_id integer, p_congregation_id integer,
	p_congregation_name text, p_state integer, p_event_date date, p_bride_id integer, p_bride_firstname text,
	p_bride_lastname text, p_bride_birthdate date, p_bride_code text, p_groom_id integer, p_groom_firstname text,
	p_groom_lastname text, p_groom_birthdate date, p_groom_code text, p_marriage_registered boolean,
	p_marriage_convention_verified boolean)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_cong(1, p_reg_congregation_id, true);
	INSERT INTO weddings (reg_congregation_id, doc_nr, congregation_id, congregation_name, state, event_date,
		bride_id, bride_firstname, bride_lastname, bride_birthdate, bride_code, groom_id, groom_firstname,
		groom_lastname, groom_birthdate, groom_code, marriage_registered, marriage_convention_verified)
	VALUES (p_reg_congregation_id, get_next_wedding_doc_nr(p_congregation_id), p_congregation_id,
		p_congregation_name, p_state, p_event_date, p_bride_id, p_bride_firstname, p_bride_lastname,
		p_bride_birthdate, p_bride_code, p_groom_id, p_groom_firstname, p_groom_lastname, p_groom_birthdate,
		p_groom_code, p_marriage_registered, p_marriage_convention_verified)
	RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_person_wedding(p_id integer, p_congregation_id integer, p_congregation_name text,
	p_state integer, p_event_date date, p_bride_id integer, p_bride_firstname text, p_bride_lastname text,
	p_bride_birthdate date, p_bride_code text, p_groom_id integer, p_groom_firstname text, p_groom_lastname text,
	p_groom_birthdate date, p_groom_code text, p_marriage_registered boolean, p_marriage_convention_verified boolean)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_wedding(1, p_id, true);
	PERFORM f_keep_history('weddings', p_id, NULL, false);
	UPDATE weddings SET congregation_id = p_congregation_id, congregation_name = p_congregation_name,
		state = p_state, event_date = p_event_date, bride_id = p_bride_id, bride_firstname = p_bride_firstname,
		bride_lastname = p_bride_lastname, bride_birthdate = p_bride_birthdate, bride_code = p_bride_code,
		groom_id = p_groom_id, groom_firstname = p_groom_firstname, groom_lastname = p_groom_lastname,
		groom_birthdate = p_groom_birthdate, groom_code = p_groom_code, marriage_registered = p_marriage_registered,
		marriage_convention_verified = p_marriage_convention_verified,
		modified_comment = NULL, modified_on = now(), modified_by = session_user
	WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION create_wedding_participant(p_wedding_id integer, p_person_id integer, p_role_id integer,
	p_current_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_wedding(1, p_wedding_id, true);
	INSERT INTO weddings_participants (wedding_id, person_id, role_id) VALUES (p_wedding_id, p_person_id, p_role_id)
		RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_wedding_participant(p_id integer, p_wedding_id integer, p_person_id integer, p_role_id integer,
	p_current_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_wedding(1, p_wedding_id, true);
	UPDATE weddings_participants SET person_id = p_person_id, role_id = p_role_id
		WHERE id = p_id AND wedding_id = p_wedding_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_wedding_participant(p_id integer, p_wedding_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_wedding(1, p_wedding_id, true);
	DELETE FROM weddings_participants WHERE id = p_id AND wedding_id = p_wedding_id;
END
$$;

-- the weddings that match every given criterion (NULL: not used); names as patterns
CREATE FUNCTION f_search_wedding(p_doc_nr_from text, p_doc_nr_to text, p_congregation_id integer, p_state integer,
	p_state_except integer, p_event_date_from date, p_event_date_to date, p_application_date_from date,
	p_application_date_to date, p_event_time_from time, p_event_time_to time, p_location_id integer,
	p_bride_lastname text, p_bride_firstname text, p_bride_birthdate date, p_groom_lastname text,
	p_groom_firstname text, p_groom_birthdate date, p_participant_firstname text, p_participant_lastname text)
	RETURNS SETOF v_my_weddings LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT w.*
	FROM v_my_weddings w
	WHERE f_in_doc_nr_range(w.doc_nr, p_doc_nr_from, p_doc_nr_to)
		AND (p_congregation_id IS NULL OR w.congregation_id = p_congregation_id)
		AND (p_state IS NULL OR w.state = p_state)
		AND (p_state_except IS NULL OR w.state IS DISTINCT FROM p_state_except)
		AND f_in_date_range(w.event_date, p_event_date_from, p_event_date_to)
		AND f_in_date_range(w.application_date, p_application_date_from, p_application_date_to)
		AND f_in_time_range(w.event_start, w.event_end, p_event_time_from, p_event_time_to)
		AND (p_location_id IS NULL OR w.location_id = p_location_id)
		AND (f_name_pattern(p_bride_lastname) IS NULL OR w.bride_lastname ILIKE f_name_pattern(p_bride_lastname))
		AND (f_name_pattern(p_bride_firstname) IS NULL OR w.bride_firstname ILIKE f_name_pattern(p_bride_firstname))
		AND (p_bride_birthdate IS NULL OR w.bride_birthdate = p_bride_birthdate)
		AND (f_name_pattern(p_groom_lastname) IS NULL OR w.groom_lastname ILIKE f_name_pattern(p_groom_lastname))
		AND (f_name_pattern(p_groom_firstname) IS NULL OR w.groom_firstname ILIKE f_name_pattern(p_groom_firstname))
		AND (p_groom_birthdate IS NULL OR w.groom_birthdate = p_groom_birthdate)
		AND (coalesce(f_name_pattern(p_participant_firstname), f_name_pattern(p_participant_lastname)) IS NULL
			OR EXISTS (SELECT 1 FROM weddings_participants wp JOIN persons pp ON pp.id = wp.person_id
				WHERE wp.wedding_id = w.id
				AND (f_name_pattern(p_participant_firstname) IS NULL
					OR pp.firstname ILIKE f_name_pattern(p_participant_firstname))
				AND (f_name_pattern(p_participant_lastname) IS NULL
					OR pp.lastname ILIKE f_name_pattern(p_participant_lastname))))
	ORDER BY w.event_date DESC, w.id DESC;
$$;

--------------------------------------------------------------------------------------------------------------
-- Funerals
--------------------------------------------------------------------------------------------------------------

CREATE TABLE funerals (
	id serial PRIMARY KEY,
	reg_congregation_id integer NOT NULL REFERENCES congregations(id) ON DELETE CASCADE,
	doc_nr text,
	congregation_id integer REFERENCES congregations(id) ON DELETE SET NULL,
	congregation_name text,
	application_date date,
	state integer,
	event_date date,
	event_date_fuzzy_end date,
	event_start time,
	event_end time,
	donation_id integer REFERENCES donations(id) ON DELETE SET NULL,
	scriptural_passage text,
	legitimation text,
	officiant_id integer REFERENCES persons(id) ON DELETE SET NULL,
	location_id integer REFERENCES locations(id) ON DELETE SET NULL,
	comment text,
	person_id integer REFERENCES persons(id) ON DELETE SET NULL,
	-- the person's data of a record that is linked to no person
	person_firstname text,
	person_lastname text,
	person_birthdate date,
	person_code text,
	death_time date,
	death_place text,
	death_cert_no text,
	death_reason text,
	burial_permission boolean,
	cremation_time date,
	burial_time date,
	grave_location text,
	is_reburial boolean,
	book text,
	page text,
	modified_comment text,
	modified_on timestamp NOT NULL DEFAULT now(),
	modified_by text NOT NULL DEFAULT session_user
);
CREATE INDEX funerals_person ON funerals(person_id);

CREATE TABLE funerals_history (
	LIKE funerals,
	history_id serial PRIMARY KEY,
	deleted boolean NOT NULL DEFAULT false
);
CREATE INDEX funerals_history_funeral ON funerals_history(id);

CREATE TABLE funerals_participants (
	id serial PRIMARY KEY,
	funeral_id integer NOT NULL REFERENCES funerals(id) ON DELETE CASCADE,
	person_id integer REFERENCES persons(id) ON DELETE CASCADE,
	role_id integer REFERENCES roles(id) ON DELETE SET NULL
);
CREATE INDEX funerals_participants_funeral ON funerals_participants(funeral_id);

CREATE VIEW v_my_funerals AS
	SELECT f.id, f.doc_nr, f.congregation_id,
		coalesce(c.name, f.congregation_name) AS congregation_name, f.application_date, f.state, f.event_date,
		f.event_date_fuzzy_end, f.event_start, f.event_end, f.donation_id, f.scriptural_passage, f.legitimation,
		f.officiant_id, f.location_id, f.comment, f.person_id, coalesce(p.firstname, f.person_firstname) AS person_firstname,
		coalesce(p.lastname, f.person_lastname) AS person_lastname, coalesce(p.birthdate, f.person_birthdate) AS person_birthdate, coalesce(p.code, f.person_code) AS person_code, f.death_time,
		f.death_place, f.death_cert_no, f.death_reason, f.burial_permission, f.cremation_time, f.burial_time,
		f.grave_location, f.is_reburial, f.book, f.page, f.modified_comment, f.modified_on, f.modified_by
	FROM funerals f
	LEFT JOIN congregations c ON c.id = f.congregation_id
	LEFT JOIN persons p ON p.id = f.person_id
	WHERE f_event_level(f.reg_congregation_id, f.congregation_id, f.person_id) IS NOT NULL;

CREATE VIEW v_my_funerals_history AS
	SELECT h.history_id AS id, h.id AS funeral_id, h.congregation_id,
		coalesce(c.name, h.congregation_name) AS congregation_name, h.application_date, h.state, h.event_date,
		h.event_date_fuzzy_end, h.event_start, h.event_end, h.donation_id, h.scriptural_passage, h.legitimation,
		h.officiant_id, h.location_id, h.comment, h.person_id, coalesce(p.firstname, h.person_firstname) AS person_firstname,
		coalesce(p.lastname, h.person_lastname) AS person_lastname, coalesce(p.birthdate, h.person_birthdate) AS person_birthdate, coalesce(p.code, h.person_code) AS person_code, h.death_time,
		h.death_place, h.death_cert_no, h.death_reason, h.burial_permission, h.cremation_time, h.burial_time,
		h.grave_location, h.is_reburial, h.modified_comment, h.modified_on, h.modified_by, h.deleted
	FROM funerals_history h
	LEFT JOIN congregations c ON c.id = h.congregation_id
	LEFT JOIN persons p ON p.id = h.person_id
	WHERE f_event_level(h.reg_congregation_id, h.congregation_id, h.person_id) IS NOT NULL
	ORDER BY h.modified_on DESC, h.history_id DESC;

CREATE VIEW v_funerals_participants AS
	SELECT fp.id, fp.funeral_id, fp.person_id, fp.role_id, p.firstname AS person_firstname,
		p.lastname AS person_lastname, p.deathdate AS person_deathdate
	FROM funerals_participants fp
	LEFT JOIN persons p ON p.id = fp.person_id
	WHERE fp.funeral_id IN (SELECT id FROM v_my_funerals)
	ORDER BY fp.id;

CREATE FUNCTION check_user_funeral(p_permission integer, p_funeral_id integer, p_raise boolean)
	RETURNS boolean LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_check_level(p_permission,
		(SELECT f_event_level(reg_congregation_id, congregation_id, person_id) FROM funerals WHERE id = p_funeral_id),
		p_raise, 'matusele', p_funeral_id);
$$;

CREATE FUNCTION get_next_funeral_doc_nr(p_congregation_id integer)
	RETURNS text LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_next_doc_nr('funerals', p_congregation_id);
$$;

CREATE FUNCTION create_funeral(p_reg_congregation_id integer, p_doc_nr text, p_congregation_id integer,
	p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
	p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
	p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_person_id integer,
	p_death_time date, p_death_place text, p_death_cert_no text, p_death_reason text, p_burial_permission boolean,
	p_cremation_time date, p_burial_time date, p_grave_location text, p_is_reburial boolean, p_book text,
	p_page text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_cong(1, p_reg_congregation_id, true);
	INSERT INTO funerals (reg_congregation_id, doc_nr, congregation_id, congregation_name, application_date, state,
		event_date, event_date_fuzzy_end, event_start, event_end, scriptural_passage, legitimation, officiant_id,
		location_id, comment, person_id, death_time, death_place, death_cert_no, death_reason, burial_permission,
		cremation_time, burial_time, grave_location, is_reburial, book, page)
	VALUES (p_reg_congregation_id, p_doc_nr, p_congregation_id, p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment, p_person_id, p_death_time, p_death_place, p_death_cert_no,
		p_death_reason, p_burial_permission, p_cremation_time, p_burial_time, p_grave_location, p_is_reburial,
		p_book, p_page)
	RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_funeral(p_id integer, p_current_congregation_id integer, p_congregation_id integer,
	p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
	p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
	p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_person_id integer,
	p_death_time date, p_death_place text, p_death_cert_no text, p_death_reason text, p_burial_permission boolean,
	p_cremation_time date, p_burial_time date, p_grave_location text, p_is_reburial boolean, p_book text,
	p_page text, p_modified_comment text)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_funeral(1, p_id, true);
	PERFORM f_keep_history('funerals', p_id, p_modified_comment, false);
	UPDATE funerals SET congregation_id = p_congregation_id, congregation_name = p_congregation_name,
		application_date = p_application_date, state = p_state, event_date = p_event_date,
		event_date_fuzzy_end = p_event_date_fuzzy_end, event_start = p_event_start, event_end = p_event_end,
		scriptural_passage = p_scriptural_passage, legitimation = p_legitimation, officiant_id = p_officiant_id,
		location_id = p_location_id, comment = p_comment, person_id = p_person_id, death_time = p_death_time,
		death_place = p_death_place, death_cert_no = p_death_cert_no, death_reason = p_death_reason,
		burial_permission = p_burial_permission, cremation_time = p_cremation_time, burial_time = p_burial_time,
		grave_location = p_grave_location, is_reburial = p_is_reburial, book = p_book, page = p_page,
		modified_comment = p_modified_comment, modified_on = now(), modified_by = session_user
	WHERE id = p_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_funeral(p_id integer, p_current_congregation_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_funeral(1, p_id, true);
	PERFORM f_keep_history('funerals', p_id, NULL, true);
	DELETE FROM funerals WHERE id = p_id;
END
$$;

CREATE FUNCTION create_funeral_participant(p_funeral_id integer, p_person_id integer, p_role_id integer,
	p_current_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM check_user_funeral(1, p_funeral_id, true);
	INSERT INTO funerals_participants (funeral_id, person_id, role_id) VALUES (p_funeral_id, p_person_id, p_role_id)
		RETURNING id INTO v_id;
	RETURN v_id;
END
$$;

CREATE FUNCTION modify_funeral_participant(p_id integer, p_funeral_id integer, p_person_id integer, p_role_id integer,
	p_current_congregation_id integer)
	RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_funeral(1, p_funeral_id, true);
	UPDATE funerals_participants SET person_id = p_person_id, role_id = p_role_id
		WHERE id = p_id AND funeral_id = p_funeral_id;
	RETURN p_id;
END
$$;

CREATE FUNCTION delete_funeral_participant(p_id integer, p_funeral_id integer)
	RETURNS void LANGUAGE plpgsql SECURITY DEFINER SET search_path = public, pg_temp AS $$
BEGIN
	PERFORM check_user_funeral(1, p_funeral_id, true);
	DELETE FROM funerals_participants WHERE id = p_id AND funeral_id = p_funeral_id;
END
$$;

-- the funerals that match every given criterion (NULL: not used); age: the person's age at death
CREATE FUNCTION f_search_funeral(p_doc_nr_from text, p_doc_nr_to text, p_congregation_id integer, p_state integer,
	p_state_except integer, p_event_date_from date, p_event_date_to date, p_application_date_from date,
	p_application_date_to date, p_event_time_from time, p_event_time_to time, p_location_id integer,
	p_lastname text, p_firstname text, p_birthdate date, p_age_from integer, p_age_to integer, p_sex integer,
	p_participant_firstname text, p_participant_lastname text)
	RETURNS SETOF v_my_funerals LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f.*
	FROM v_my_funerals f
	LEFT JOIN persons p ON p.id = f.person_id
	WHERE f_in_doc_nr_range(f.doc_nr, p_doc_nr_from, p_doc_nr_to)
		AND (p_congregation_id IS NULL OR f.congregation_id = p_congregation_id)
		AND (p_state IS NULL OR f.state = p_state)
		AND (p_state_except IS NULL OR f.state IS DISTINCT FROM p_state_except)
		AND f_in_date_range(f.event_date, p_event_date_from, p_event_date_to)
		AND f_in_date_range(f.application_date, p_application_date_from, p_application_date_to)
		AND f_in_time_range(f.event_start, f.event_end, p_event_time_from, p_event_time_to)
		AND (p_location_id IS NULL OR f.location_id = p_location_id)
		AND (f_name_pattern(p_lastname) IS NULL OR f.person_lastname ILIKE f_name_pattern(p_lastname))
		AND (f_name_pattern(p_firstname) IS NULL OR f.person_firstname ILIKE f_name_pattern(p_firstname))
		AND (p_birthdate IS NULL OR f.person_birthdate = p_birthdate)
		AND (p_age_from IS NULL OR extract(year FROM age(coalesce(f.death_time, f.event_date), f.person_birthdate))
			>= p_age_from)
		AND (p_age_to IS NULL OR extract(year FROM age(coalesce(f.death_time, f.event_date), f.person_birthdate))
			<= p_age_to)
		AND (p_sex IS NULL OR p.sex = p_sex)
		AND (coalesce(f_name_pattern(p_participant_firstname), f_name_pattern(p_participant_lastname)) IS NULL
			OR EXISTS (SELECT 1 FROM funerals_participants fp JOIN persons pp ON pp.id = fp.person_id
				WHERE fp.funeral_id = f.id
				AND (f_name_pattern(p_participant_firstname) IS NULL
					OR pp.firstname ILIKE f_name_pattern(p_participant_firstname))
				AND (f_name_pattern(p_participant_lastname) IS NULL
					OR pp.lastname ILIKE f_name_pattern(p_participant_lastname))))
	ORDER BY f.event_date DESC, f.id DESC;
$$;

--------------------------------------------------------------------------------------------------------------
-- Across events
--------------------------------------------------------------------------------------------------------------

-- each person's events; type: 0 baptism, 1 confirmation, 2 funeral, 3 wedding (DomEvent)
CREATE VIEW v_all_events AS
	SELECT id, state, 0 AS type, event_date, event_date_fuzzy_end, person_id
	FROM v_my_baptisms WHERE person_id IS NOT NULL
	UNION ALL
	SELECT id, state, 1, event_date, event_date_fuzzy_end, person_id
	FROM v_my_confirmations WHERE person_id IS NOT NULL
	UNION ALL
	SELECT id, state, 2, event_date, event_date_fuzzy_end, person_id
	FROM v_my_funerals WHERE person_id IS NOT NULL
	UNION ALL
	SELECT id, state, 3, event_date, event_date_fuzzy_end, bride_id
	FROM v_my_weddings WHERE bride_id IS NOT NULL
	UNION ALL
	SELECT id, state, 3, event_date, event_date_fuzzy_end, groom_id
	FROM v_my_weddings WHERE groom_id IS NOT NULL;

-- when each person the user may read joined and left groups (event_type 1), congregations (2) and
-- relationships (3); time_type 1 joined, 2 left (DomPersonEventHistory)
CREATE VIEW v_all_person_history AS
	SELECT x.person_id, x.event_type, x.time_type, x.event_date, x.target_name
	FROM (
		SELECT pg.person_id, 1 AS event_type, 1 AS time_type, pg.start_date AS event_date, g.name AS target_name
		FROM persons_groups pg JOIN groups g ON g.id = pg.group_id
		UNION ALL
		SELECT pg.person_id, 1, 2, pg.end_date, g.name
		FROM persons_groups pg JOIN groups g ON g.id = pg.group_id
		WHERE pg.end_date IS NOT NULL
		UNION ALL
		SELECT cm.person_id, 2, 1, cm.start_date, c.name
		FROM congregations_members cm JOIN congregations c ON c.id = cm.congregation_id
		UNION ALL
		SELECT cm.person_id, 2, 2, cm.end_date, c.name
		FROM congregations_members cm JOIN congregations c ON c.id = cm.congregation_id
		WHERE cm.end_date IS NOT NULL
		UNION ALL
		SELECT r.person_id, 3, t.time_type, t.event_date,
			concat_ws(' ', o.firstname, o.lastname) || ' (' || rt.name || ')'
		FROM (SELECT person1_id AS person_id, person2_id AS other_id, type_id, start_date, end_date FROM relationships
			UNION ALL
			SELECT person2_id, person1_id, type_id, start_date, end_date FROM relationships) r
		CROSS JOIN LATERAL (VALUES (1, r.start_date), (2, r.end_date)) t(time_type, event_date)
		JOIN persons o ON o.id = r.other_id
		JOIN relationship_types rt ON rt.id = r.type_id
		WHERE t.event_date IS NOT NULL
	) x
	WHERE f_user_person_level(x.person_id) IS NOT NULL
	ORDER BY x.event_date, x.event_type, x.time_type;

--------------------------------------------------------------------------------------------------------------
-- Privileges of the logins (db/create.sh grants the views and functions after loading every file)
--------------------------------------------------------------------------------------------------------------

-- base tables that the code reads directly (the person statement report)
GRANT SELECT ON baptisms, confirmations TO koguja_user;
