-- Koguja database schema, part 3: the views and the function that the reports read (app/seq/SeqReport*).
--
-- Loaded by db/create.sh (as a PostgreSQL superuser, which owns every object) after db/01_core.sql and
-- db/02_events.sql, whose views it builds on.
--
-- Access
--   Every view is built on the v_my_* views, so it answers for the logged-in user's access as they do: a report
--   shows only the persons, events and donations the user may read. The statistics count the members of the
--   congregations the user may access.
-- Columns
--   The names are those the reports select (SeqReport*.getReportFields) and their templates print
--   (src/main/jasperreports). The program formats dates itself, so dates stay dates; times, sexes, marital
--   statuses and composed values (names, addresses, lists) come as text. Counts and sums that the templates add
--   up are bigint and numeric.

SET client_min_messages = warning;

--------------------------------------------------------------------------------------------------------------
-- Formatting helpers
--------------------------------------------------------------------------------------------------------------

-- first and last name
CREATE FUNCTION f_report_name(p_firstname text, p_lastname text) RETURNS text
	LANGUAGE sql IMMUTABLE AS $$
	SELECT nullif(concat_ws(' ', p_firstname, p_lastname), '');
$$;

-- name of a person record (any person: names of relatives are public data)
CREATE FUNCTION f_report_person_name(p_person_id integer) RETURNS text
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT f_report_name(firstname, lastname) FROM persons WHERE id = p_person_id;
$$;

-- one-line address: street house, postcode city, county, country
CREATE FUNCTION f_report_address(p_address address) RETURNS text
	LANGUAGE sql IMMUTABLE AS $$
	SELECT nullif(concat_ws(', ', nullif(concat_ws(' ', p_address.street, p_address.house), ''),
		nullif(concat_ws(' ', p_address.postcode, p_address.city), ''), p_address.county, p_address.country), '');
$$;

-- sex (DomPerson: 0 male, 1 female)
CREATE FUNCTION f_report_sex(p_sex integer) RETURNS text
	LANGUAGE sql IMMUTABLE AS $$
	SELECT CASE p_sex WHEN 0 THEN 'mees' WHEN 1 THEN 'naine' END;
$$;

-- marital status (DomPerson: 0 single, 1 married, 2 divorced, 3 widowed, 4 common-law)
CREATE FUNCTION f_report_marital_status(p_status integer) RETURNS text
	LANGUAGE sql IMMUTABLE AS $$
	SELECT CASE p_status WHEN 0 THEN 'vallaline' WHEN 1 THEN 'abielus' WHEN 2 THEN 'lahutatud' WHEN 3 THEN 'lesk'
		WHEN 4 THEN 'vabaabielus' END;
$$;

-- time of day as hh:mm
CREATE FUNCTION f_report_time(p_time time) RETURNS text
	LANGUAGE sql IMMUTABLE AS $$
	SELECT to_char(p_time, 'HH24:MI');
$$;

-- date as dd.mm.yyyy inside composed texts
CREATE FUNCTION f_report_date(p_date date) RETURNS text
	LANGUAGE sql IMMUTABLE AS $$
	SELECT to_char(p_date, 'DD.MM.YYYY');
$$;

-- full years between two dates
CREATE FUNCTION f_report_age(p_birthdate date, p_date date) RETURNS integer
	LANGUAGE sql IMMUTABLE AS $$
	SELECT date_part('year', age(p_date, p_birthdate))::integer;
$$;

-- the name of the congregation the person belonged to on the date (the membership started last by then)
CREATE FUNCTION f_report_person_cong_name(p_person_id integer, p_date date) RETURNS text
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	SELECT c.name
	FROM congregations_members cm
	JOIN congregations c ON c.id = cm.congregation_id
	WHERE cm.person_id = p_person_id AND cm.start_date <= coalesce(p_date, current_date)
	ORDER BY cm.start_date DESC, cm.id DESC
	LIMIT 1;
$$;

--------------------------------------------------------------------------------------------------------------
-- Persons (personlist, personnameslist, addresslabels, personcontactslist(_wide), persondetails)
--------------------------------------------------------------------------------------------------------------

-- the persons with their current address (address_id NULL: none)
CREATE VIEW v_report_personlist AS
	SELECT p.id, p.firstname, p.lastname, p.code AS personcode, p.birthdate AS dateofbirth,
		f_report_age(p.birthdate, coalesce(p.deathdate, current_date)) AS age, p.deathdate AS dateofdeath,
		n.name AS nationality, p.profession, a.id AS address_id, a.street AS address_street,
		a.house AS address_house, a.postcode AS address_postcode, a.city AS address_city,
		a.county AS address_county, a.country AS address_country, p.comment
	FROM v_my_persons p
	LEFT JOIN nationalities n ON n.id = p.nationality_id
	LEFT JOIN LATERAL get_person_address(p.id) a ON true;

-- the persons' contacts (the report may join event views to the alias of this view to sort by anniversaries)
CREATE VIEW v_report_personcontactslist AS
	SELECT p.id, p.firstname, p.lastname, p.code, p.birthdate, f_report_address(a) AS address,
		coalesce(p.phone, a.phone) AS phone, p."e-mail" AS email
	FROM v_my_persons p
	LEFT JOIN LATERAL get_person_address(p.id) a ON true;

-- the person card: relatives, addresses and events as lines of text
CREATE VIEW v_report_persondetails AS
	SELECT p.id, p.lastname AS person_lastname, p.firstname AS person_firstname, p.code AS person_code,
		p.birthdate AS person_dateofbirth, p.deathdate AS person_dateofdeath,
		f_report_age(p.birthdate, coalesce(p.deathdate, current_date)) AS person_age,
		(SELECT c.name FROM congregations c WHERE c.id = get_person_cong(p.id)) AS congregation_name,
		n.name AS nationality_name, ct.name AS citizenship_name, p.profession AS person_profession,
		(SELECT string_agg(concat_ws(' ', f_report_address(a),
				CASE WHEN pa.valid_from IS NOT NULL OR pa.valid_to IS NOT NULL
					THEN '(' || concat_ws(' - ', f_report_date(pa.valid_from), f_report_date(pa.valid_to)) || ')' END),
				E'\n' ORDER BY pa.valid_from NULLS FIRST, pa.id)
			FROM persons_address pa JOIN address a ON a.id = pa.address_id
			WHERE pa.person_id = p.id) AS addresses,
		p.comment AS person_comment,
		f_report_person_name(get_partner_id(p.id)) AS partner,
		f_report_person_name(get_mother_id(p.id)) AS mother,
		f_report_person_name(get_father_id(p.id)) AS father,
		(SELECT string_agg(concat_ws(' ', f_report_name(ch.firstname, ch.lastname), f_report_date(ch.birthdate)),
				E'\n' ORDER BY ch.birthdate, ch.id)
			FROM get_children_persons(p.id) ch) AS children,
		(SELECT string_agg(concat_ws(' ', e.kind, f_report_date(e.event_date), e.congregation_name), E'\n'
				ORDER BY e.event_date NULLS LAST)
			FROM (SELECT 'Ristimine' AS kind, event_date, congregation_name FROM v_my_baptisms WHERE person_id = p.id
				UNION ALL
				SELECT 'Leer', event_date, congregation_name FROM v_my_confirmations WHERE person_id = p.id
				UNION ALL
				SELECT 'Laulatus', event_date, congregation_name FROM v_my_weddings WHERE p.id IN (bride_id, groom_id)
				UNION ALL
				SELECT 'Matus', event_date, congregation_name FROM v_my_funerals WHERE person_id = p.id) e) AS events
	FROM v_my_persons p
	LEFT JOIN nationalities n ON n.id = p.nationality_id
	LEFT JOIN citizenships ct ON ct.id = p.citizenship_id;

--------------------------------------------------------------------------------------------------------------
-- Baptisms (baptismdetails, baptismlist)
--------------------------------------------------------------------------------------------------------------

CREATE VIEW v_report_baptismdetails AS
	SELECT b.id, b.state AS baptism_state, b.application_date AS baptism_applicationdate,
		b.event_date AS baptism_eventdate, f_report_time(b.event_start) AS baptism_eventstarttime,
		f_report_time(b.event_end) AS baptism_eventendtime, f_report_person_name(b.officiant_id) AS officiant,
		b.congregation_name AS baptism_congregation, b.person_lastname, b.person_firstname, b.person_code,
		b.person_birthdate AS person_dateofbirth,
		(SELECT string_agg(f_report_name(g.firstname, g.lastname), ', ' ORDER BY g.lastname, g.firstname)
			FROM v_baptisms_godparents g WHERE g.baptism_id = b.id) AS godparents,
		l.name AS location_name, b.legitimation AS baptism_legitimation, b.comment AS baptism_comment
	FROM v_my_baptisms b
	LEFT JOIN locations l ON l.id = b.location_id;

-- the baptised person with the parents, their addresses, congregations and religions
CREATE VIEW v_report_baptismlist AS
	SELECT b.id, b.doc_nr, b.person_firstname, b.person_lastname,
		f.firstname AS father_firstname, f.lastname AS father_lastname,
		m.firstname AS mother_firstname, m.lastname AS mother_lastname,
		fa.country AS father_country, fa.county AS father_county, fa.city AS father_city, fa.street AS father_street,
		fa.house AS father_house, fa.postcode AS father_postcode,
		ma.country AS mother_country, ma.county AS mother_county, ma.city AS mother_city, ma.street AS mother_street,
		ma.house AS mother_house, ma.postcode AS mother_postcode,
		fca.country AS father_cong_country, fca.county AS father_cong_county,
		mca.country AS mother_cong_country, mca.county AS mother_cong_county,
		fc.name AS father_congregation, fr.name AS father_religion,
		mc.name AS mother_congregation, mr.name AS mother_religion,
		p.birthdate, p.birthplace, b.event_date, f_report_time(b.event_start) AS event_start,
		f_report_time(b.event_end) AS event_end, l.name AS location_name, p.code AS person_code,
		f_report_sex(p.sex) AS sex, b.comment, b.legitimation,
		o.firstname AS officiant_firstname, o.lastname AS officiant_lastname
	FROM v_my_baptisms b
	LEFT JOIN persons p ON p.id = b.person_id
	LEFT JOIN persons f ON f.id = get_father_id(b.person_id)
	LEFT JOIN persons m ON m.id = get_mother_id(b.person_id)
	LEFT JOIN LATERAL get_person_address(f.id) fa ON true
	LEFT JOIN LATERAL get_person_address(m.id) ma ON true
	LEFT JOIN congregations fc ON fc.id = get_person_cong(f.id)
	LEFT JOIN congregations mc ON mc.id = get_person_cong(m.id)
	LEFT JOIN address fca ON fca.id = fc.address_id
	LEFT JOIN address mca ON mca.id = mc.address_id
	LEFT JOIN religions fr ON fr.id = f.religion_id
	LEFT JOIN religions mr ON mr.id = m.religion_id
	LEFT JOIN locations l ON l.id = b.location_id
	LEFT JOIN persons o ON o.id = b.officiant_id;

-- the godparents of the baptisms with their congregations (sub data set of baptismlist)
CREATE VIEW v_report_baptism_godparents AS
	SELECT g.baptism_id, g.firstname, g.lastname, c.name AS congregation_name
	FROM v_baptisms_godparents g
	LEFT JOIN congregations c ON c.id = get_person_cong(g.id)
	ORDER BY g.baptism_id, g.lastname, g.firstname;

-- the participants of the events, one view for each event type (SeqReportEventParticipants)
CREATE VIEW v_report_baptismlist_participants AS
	SELECT bp.baptism_id, bp.person_firstname AS firstname, bp.person_lastname AS lastname
	FROM v_baptisms_participants bp;
CREATE VIEW v_report_confirmationlist_participants AS
	SELECT kp.confirmation_id, kp.person_firstname AS firstname, kp.person_lastname AS lastname
	FROM v_confirmations_participants kp;
CREATE VIEW v_report_weddinglist_participants AS
	SELECT wp.wedding_id, wp.person_firstname AS firstname, wp.person_lastname AS lastname
	FROM v_weddings_participants wp;
CREATE VIEW v_report_funerallist_participants AS
	SELECT fp.funeral_id, fp.person_firstname AS firstname, fp.person_lastname AS lastname
	FROM v_funerals_participants fp;

--------------------------------------------------------------------------------------------------------------
-- Confirmations (confirmationdetails, confirmationlist)
--------------------------------------------------------------------------------------------------------------

CREATE VIEW v_report_confirmationdetails AS
	SELECT k.id, k.state AS confirmation_state, k.application_date AS confirmation_applicationdate,
		k.event_date AS confirmation_eventdate, f_report_time(k.event_start) AS confirmation_eventstarttime,
		f_report_time(k.event_end) AS confirmation_eventendtime, f_report_person_name(k.officiant_id) AS officiant,
		k.congregation_name AS confirmation_congregation, k.person_lastname, k.person_firstname, k.person_code,
		k.person_birthdate AS person_dateofbirth, k.mark AS confirmation_markgrade, l.name AS location_name,
		k.legitimation AS confirmation_legitimation, k.comment AS confirmation_comment
	FROM v_my_confirmations k
	LEFT JOIN locations l ON l.id = k.location_id;

-- the confirmed person with the parents and the baptism
CREATE VIEW v_report_confirmationlist AS
	SELECT k.id, k.doc_nr, k.person_firstname, k.person_lastname,
		f_report_person_name(get_father_id(k.person_id)) AS father_name,
		f_report_person_name(get_mother_id(k.person_id)) AS mother_name,
		p.birthdate AS person_birthdate, p.birthplace AS person_birthplace,
		bap.event_date AS baptism_date, bap.congregation_name AS baptism_congregation,
		k.event_date AS confirmation_date, o.firstname AS confirmation_officant_firstname,
		o.lastname AS confirmation_officant_lastname, k.legitimation, p.code AS person_code,
		f_report_address(a) AS person_address, p.profession AS person_profession, f_report_sex(p.sex) AS sex,
		k.comment
	FROM v_my_confirmations k
	LEFT JOIN persons p ON p.id = k.person_id
	LEFT JOIN LATERAL get_person_address(k.person_id) a ON true
	LEFT JOIN LATERAL (SELECT b.event_date, b.congregation_name FROM v_my_baptisms b
		WHERE b.person_id = k.person_id ORDER BY b.event_date NULLS LAST, b.id LIMIT 1) bap ON true
	LEFT JOIN persons o ON o.id = k.officiant_id;

--------------------------------------------------------------------------------------------------------------
-- Weddings (weddingdetails, weddinglist)
--------------------------------------------------------------------------------------------------------------

CREATE VIEW v_report_weddingdetails AS
	SELECT w.id, w.state AS wedding_state, w.application_date AS wedding_applicationdate,
		w.event_date AS wedding_eventdate, f_report_time(w.event_start) AS wedding_eventstarttime,
		f_report_time(w.event_end) AS wedding_eventendtime, f_report_person_name(w.officiant_id) AS officiant,
		w.congregation_name AS wedding_congregation,
		w.bride_lastname, w.bride_firstname, w.bride_code, w.bride_birthdate AS bride_dateofbirth,
		w.groom_lastname, w.groom_firstname, w.groom_code, w.groom_birthdate AS groom_dateofbirth,
		w.marriage_reg_date AS wedding_registrationdate, w.marriage_reg_place AS wedding_registrationlocation,
		w.marriage_cert_no AS wedding_certno, l.name AS location_name, w.legitimation AS wedding_legitimation,
		w.comment AS wedding_comment
	FROM v_my_weddings w
	LEFT JOIN locations l ON l.id = w.location_id;

-- bride and groom with their fathers, religions, homes, confirmations and congregations
CREATE VIEW v_report_weddinglist AS
	SELECT w.id, w.doc_nr, w.bride_firstname, w.bride_lastname, w.groom_firstname, w.groom_lastname,
		(SELECT firstname FROM persons WHERE id = get_father_id(w.bride_id)) AS bride_fathersname,
		(SELECT firstname FROM persons WHERE id = get_father_id(w.groom_id)) AS groom_fathersname,
		br.name AS bride_religion, gr.name AS groom_religion,
		f_report_address(ba) AS bride_residence, f_report_address(ga) AS groom_residence,
		b.profession AS bride_profession, g.profession AS groom_profession,
		w.bride_birthdate AS bride_dateofbirth, w.groom_birthdate AS groom_dateofbirth,
		b.birthplace AS bride_placeofbirth, g.birthplace AS groom_placeofbirth,
		bk.event_date AS bride_confirmationdate, gk.event_date AS groom_confirmationdate,
		bk.congregation_name AS bride_confirmation_congregation,
		gk.congregation_name AS groom_confirmation_congregation,
		f_report_person_cong_name(w.bride_id, w.event_date) AS bride_previous_congregation,
		f_report_person_cong_name(w.groom_id, w.event_date) AS groom_previous_congregation,
		nc.name AS congregation_after_wed,
		f_report_marital_status(w.bride_marital_status) AS bride_prewed_maritalstatus,
		f_report_marital_status(w.groom_marital_status) AS groom_prewed_maritalstatus,
		w.marriage_reg_date, w.marriage_reg_place, w.marriage_cert_no, w.event_date AS marriage_date,
		coalesce(l.name, w.congregation_name) AS marriage_place,
		o.firstname AS officiant_firstname, o.lastname AS officiant_lastname, w.comment
	FROM v_my_weddings w
	LEFT JOIN persons b ON b.id = w.bride_id
	LEFT JOIN persons g ON g.id = w.groom_id
	LEFT JOIN religions br ON br.id = b.religion_id
	LEFT JOIN religions gr ON gr.id = g.religion_id
	LEFT JOIN LATERAL get_person_address(w.bride_id) ba ON true
	LEFT JOIN LATERAL get_person_address(w.groom_id) ga ON true
	LEFT JOIN LATERAL (SELECT k.event_date, k.congregation_name FROM v_my_confirmations k
		WHERE k.person_id = w.bride_id ORDER BY k.event_date NULLS LAST, k.id LIMIT 1) bk ON true
	LEFT JOIN LATERAL (SELECT k.event_date, k.congregation_name FROM v_my_confirmations k
		WHERE k.person_id = w.groom_id ORDER BY k.event_date NULLS LAST, k.id LIMIT 1) gk ON true
	LEFT JOIN congregations nc ON nc.id = w.new_congregation_id
	LEFT JOIN locations l ON l.id = w.location_id
	LEFT JOIN persons o ON o.id = w.officiant_id;

--------------------------------------------------------------------------------------------------------------
-- Funerals (funeraldetails, funerallist; its participants come from v_funerals_participants)
--------------------------------------------------------------------------------------------------------------

CREATE VIEW v_report_funeraldetails AS
	SELECT f.id, f.state AS funeral_state, f.application_date AS funeral_applicationdate,
		f.event_date AS funeral_eventdate, f_report_time(f.event_start) AS funeral_eventstarttime,
		f_report_time(f.event_end) AS funeral_eventendtime, f_report_person_name(f.officiant_id) AS officiant,
		f.congregation_name AS funeral_congregation, f.person_lastname, f.person_firstname, f.person_code,
		f.person_birthdate AS person_dateofbirth, f.death_time AS funeral_deathdate,
		f.death_place AS funeral_deathplace, f.death_cert_no AS funeral_deathcertno,
		f.grave_location AS funeral_gravelocation, l.name AS location_name,
		f.legitimation AS funeral_legitimation, f.comment AS funeral_comment
	FROM v_my_funerals f
	LEFT JOIN locations l ON l.id = f.location_id;

CREATE VIEW v_report_funerallist AS
	SELECT f.id, f.doc_nr, f.person_firstname AS first_name, f.person_lastname AS last_name,
		(SELECT firstname FROM persons WHERE id = get_father_id(f.person_id)) AS fathername, p.profession,
		f_report_address(a) AS address, p.birthdate, p.birthplace, coalesce(f.death_time, p.deathdate) AS deathdate,
		f.death_place AS deathplace, coalesce(f.burial_time, f.event_date) AS burialdate,
		f.grave_location AS burialplace, o.firstname AS officiant_firstname, o.lastname AS officiant_lastname,
		f.death_cert_no, f.death_reason, f_report_age(p.birthdate, coalesce(f.death_time, p.deathdate)) AS age,
		f.congregation_name, f_report_marital_status(p.marital_status) AS marital_status,
		f_report_sex(p.sex) AS sex, f.comment
	FROM v_my_funerals f
	LEFT JOIN persons p ON p.id = f.person_id
	LEFT JOIN LATERAL get_person_address(f.person_id) a ON true
	LEFT JOIN persons o ON o.id = f.officiant_id;

--------------------------------------------------------------------------------------------------------------
-- Donations (donationdetails; donationlist, donationlistwithdetails and donationstatistics by deanery,
-- congregation and period: start_date / end_date are the day of the donations of the row)
--------------------------------------------------------------------------------------------------------------

-- donation_from as text (DomDonation: 0 a person, 1 a group, 2 anonymous)
CREATE FUNCTION f_report_donation_from(p_donation_from integer) RETURNS text
	LANGUAGE sql IMMUTABLE AS $$
	SELECT CASE p_donation_from WHEN 0 THEN 'isik' WHEN 1 THEN 'grupp' WHEN 2 THEN 'anonüümne' END;
$$;

-- a donation receipt: the receiving congregation, the donator and the donator's total of the year
CREATE VIEW v_report_donationdetails AS
	SELECT d.id, f_report_address(ca) AS address, f_report_donation_from(d.donation_from) AS donation_from,
		d.group_name,
		CASE d.donation_from WHEN 0 THEN f_report_name(d.person_firstname, d.person_lastname)
			WHEN 1 THEN d.group_name ELSE 'anonüümne' END AS donator,
		t.name AS donation_type, u.name AS donation_intendeduse, c.name AS congregation_name, d.donation_date,
		d.amount, ca.phone, NULL::text AS reg_code, d.doc_nr, ba.name AS payment_method,
		f_report_address(pa) AS donator_address, d.person_code AS donator_code, c.name AS recipient,
		date_part('year', d.donation_date)::integer AS totals_year,
		(SELECT sum(y.amount) FROM v_my_donations y
			WHERE y.congregation_id = d.congregation_id AND y.donation_from = d.donation_from
				AND date_part('year', y.donation_date) = date_part('year', d.donation_date)
				AND CASE d.donation_from WHEN 0 THEN y.person_id = d.person_id
					WHEN 1 THEN y.group_name = d.group_name ELSE y.id = d.id END) AS years_amount
	FROM v_my_donations d
	JOIN congregations c ON c.id = d.congregation_id
	LEFT JOIN address ca ON ca.id = c.address_id
	LEFT JOIN donation_types t ON t.id = d.type_id
	LEFT JOIN donation_intended_uses u ON u.id = d.intended_use_id
	LEFT JOIN bank_accounts ba ON ba.id = d.payment_method
	LEFT JOIN LATERAL get_person_address(d.person_id) pa ON true;

-- sums by deanery, congregation, donation type and day
CREATE VIEW v_report_donationlist AS
	SELECT c.deanery_id, dn.name AS deanery_name, d.congregation_id, c.name AS congregation_name,
		coalesce(t.name, '') AS donation_type, coalesce(sum(d.amount), 0) AS donation_sum,
		d.donation_date AS start_date, d.donation_date AS end_date
	FROM v_my_donations d
	JOIN congregations c ON c.id = d.congregation_id
	LEFT JOIN deaneries dn ON dn.id = c.deanery_id
	LEFT JOIN donation_types t ON t.id = d.type_id
	GROUP BY c.deanery_id, dn.name, d.congregation_id, c.name, t.name, d.donation_date
	ORDER BY dn.name, c.name, coalesce(t.name, ''), d.donation_date;

-- each donation with the donator and the donator's address
CREATE VIEW v_report_donationlistwithdetails AS
	SELECT d.id, c.deanery_id, dn.name AS deanery_name, d.congregation_id, c.name AS congregation_name,
		t.name AS donation_type, u.name AS intended_use, d.doc_nr, d.donation_date,
		f_report_donation_from(d.donation_from) AS donation_from, d.person_firstname, d.person_lastname,
		d.person_code, d.group_name, a.house, a.street, a.city, a.postcode, coalesce(d.amount, 0) AS amount,
		ba.name AS payment_method, d.comment
	FROM v_my_donations d
	JOIN congregations c ON c.id = d.congregation_id
	LEFT JOIN deaneries dn ON dn.id = c.deanery_id
	LEFT JOIN donation_types t ON t.id = d.type_id
	LEFT JOIN donation_intended_uses u ON u.id = d.intended_use_id
	LEFT JOIN bank_accounts ba ON ba.id = d.payment_method
	LEFT JOIN LATERAL get_person_address(d.person_id) a ON true
	ORDER BY dn.name, c.name, d.donation_date, d.doc_nr, d.id;

-- count, sum, smallest, largest and average donation by deanery, congregation and day
CREATE VIEW v_report_donationstatistics AS
	SELECT c.deanery_id, dn.name AS deanery_name, d.congregation_id, c.name AS congregation_name,
		d.donation_date AS start_date, d.donation_date AS end_date, count(*) AS count,
		coalesce(sum(d.amount), 0) AS sum, coalesce(min(d.amount), 0) AS min, coalesce(max(d.amount), 0) AS max,
		round(coalesce(avg(d.amount), 0), 2) AS average
	FROM v_my_donations d
	JOIN congregations c ON c.id = d.congregation_id
	LEFT JOIN deaneries dn ON dn.id = c.deanery_id
	GROUP BY c.deanery_id, dn.name, d.congregation_id, c.name, d.donation_date
	ORDER BY dn.name, c.name, d.donation_date;

--------------------------------------------------------------------------------------------------------------
-- Members (membersbyage, membersbyyear)
--------------------------------------------------------------------------------------------------------------

-- the living current members of each congregation by ten-year age groups, apart for the fully qualified
-- members (is_fully_qualified) and the others
CREATE VIEW v_report_membersbyage AS
	SELECT coalesce(c.deanery_id, 0) AS deanery_id, dn.name AS deanery_name, c.id AS congregation_id,
		c.name AS congregation_name, p.is_fully_qualified,
		count(*) FILTER (WHERE x.age BETWEEN 0 AND 9) AS m0_9,
		count(*) FILTER (WHERE x.age BETWEEN 10 AND 19) AS m10_19,
		count(*) FILTER (WHERE x.age BETWEEN 20 AND 29) AS m20_29,
		count(*) FILTER (WHERE x.age BETWEEN 30 AND 39) AS m30_39,
		count(*) FILTER (WHERE x.age BETWEEN 40 AND 49) AS m40_49,
		count(*) FILTER (WHERE x.age BETWEEN 50 AND 59) AS m50_59,
		count(*) FILTER (WHERE x.age BETWEEN 60 AND 69) AS m60_69,
		count(*) FILTER (WHERE x.age BETWEEN 70 AND 79) AS m70_79,
		count(*) FILTER (WHERE x.age BETWEEN 80 AND 89) AS m80_89,
		count(*) FILTER (WHERE x.age BETWEEN 90 AND 99) AS m90_99,
		count(*) FILTER (WHERE x.age >= 100) AS m100
	FROM v_my_persons p
	JOIN congregations_members cm ON cm.person_id = p.id AND cm.end_date IS NULL
	JOIN congregations c ON c.id = cm.congregation_id
	LEFT JOIN deaneries dn ON dn.id = c.deanery_id
	CROSS JOIN LATERAL (SELECT f_report_age(p.birthdate, current_date) AS age) x
	WHERE p.deathdate IS NULL
	GROUP BY c.deanery_id, dn.name, c.id, c.name, p.is_fully_qualified
	ORDER BY dn.name, c.name, p.is_fully_qualified;

-- the members of each congregation the user may access at the end of each given year (NULL year: NULL count);
-- congregations that never had members are left out
CREATE FUNCTION get_memberbyyear(p_year1 integer, p_year2 integer, p_year3 integer, p_year4 integer,
	p_year5 integer, p_year6 integer, p_year7 integer, p_year8 integer, p_year9 integer, p_year10 integer)
	RETURNS TABLE (deanery_id integer, deanery_name text, congregation_id integer, congregation_name text,
		year1 bigint, year2 bigint, year3 bigint, year4 bigint, year5 bigint, year6 bigint, year7 bigint,
		year8 bigint, year9 bigint, year10 bigint)
	LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public, pg_temp AS $$
	WITH y(n, year_end) AS (
		SELECT n, make_date(y, 12, 31)
		FROM unnest(ARRAY[p_year1, p_year2, p_year3, p_year4, p_year5, p_year6, p_year7, p_year8, p_year9,
			p_year10]) WITH ORDINALITY AS t(y, n)
	),
	counts AS (
		SELECT c.id, y.n,
			CASE WHEN y.year_end IS NOT NULL THEN count(p.id) END AS members
		FROM v_my_congregations c
		CROSS JOIN y
		LEFT JOIN congregations_members cm ON cm.congregation_id = c.id AND cm.start_date <= y.year_end
			AND (cm.end_date IS NULL OR cm.end_date > y.year_end)
		LEFT JOIN persons p ON p.id = cm.person_id AND (p.deathdate IS NULL OR p.deathdate > y.year_end)
		WHERE EXISTS (SELECT 1 FROM congregations_members m WHERE m.congregation_id = c.id)
		GROUP BY c.id, y.n, y.year_end
	)
	SELECT c.deanery_id, dn.name, c.id, c.name,
		max(k.members) FILTER (WHERE k.n = 1), max(k.members) FILTER (WHERE k.n = 2),
		max(k.members) FILTER (WHERE k.n = 3), max(k.members) FILTER (WHERE k.n = 4),
		max(k.members) FILTER (WHERE k.n = 5), max(k.members) FILTER (WHERE k.n = 6),
		max(k.members) FILTER (WHERE k.n = 7), max(k.members) FILTER (WHERE k.n = 8),
		max(k.members) FILTER (WHERE k.n = 9), max(k.members) FILTER (WHERE k.n = 10)
	FROM counts k
	JOIN v_my_congregations c ON c.id = k.id
	LEFT JOIN deaneries dn ON dn.id = c.deanery_id
	GROUP BY c.deanery_id, dn.name, c.id, c.name
	ORDER BY dn.name, c.name;
$$;
