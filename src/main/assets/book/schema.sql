-- The book database. Page reads the first 13 columns of elements by position and column 18
-- (command) as the extra attribute, so the column order of elements must stay.
CREATE TABLE book (width REAL, height REAL);
CREATE TABLE pages (id INTEGER PRIMARY KEY, name TEXT, page_number INTEGER, x REAL, y REAL, width REAL, height REAL, rotation REAL, page_type TEXT);
CREATE TABLE elements (id INTEGER PRIMARY KEY, identifier TEXT, type INTEGER, page_id INTEGER, z_order INTEGER, x REAL, y REAL, width REAL, height REAL, rotation REAL, loading_priority INTEGER, opacity REAL, initial_visibility INTEGER, additional_info TEXT, parent_element_id INTEGER, hidden_index INTEGER, animated INTEGER, looping INTEGER, command TEXT);
CREATE TABLE filters (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE elements_filters (element_id INTEGER, filter_id INTEGER);
CREATE TABLE comics_effects (element_id INTEGER, parallaxEnabled INTEGER, parallaxIntensity INTEGER);
CREATE TABLE element_group (element_id INTEGER, page_id INTEGER, group_order INTEGER);
CREATE TABLE event_trigger_options (element_id INTEGER, autostart INTEGER, repeat INTEGER, target_identifiers TEXT, options TEXT);
CREATE TABLE viewports (id INTEGER PRIMARY KEY, page_id INTEGER, identifier TEXT, x REAL, y REAL, width REAL, height REAL);
CREATE TABLE text_attributes (element_id INTEGER, text TEXT, font_name TEXT, font_size REAL, color TEXT);
CREATE TABLE assets (id INTEGER PRIMARY KEY, element_id INTEGER, identifier TEXT, type TEXT, add_info TEXT, filename TEXT, duration REAL, content BLOB);
CREATE TABLE element_properties (element_id INTEGER, value TEXT);
CREATE TABLE words (id INTEGER PRIMARY KEY, element_id INTEGER, type INTEGER, text TEXT, x REAL, y REAL, width REAL, height REAL, text_start INTEGER, text_length INTEGER);
CREATE TABLE word_timings (element_id INTEGER, text_start INTEGER, text_length INTEGER, time REAL, duration REAL);
CREATE TABLE page_events (page_number INTEGER, element_id INTEGER);
CREATE TABLE toc (id INTEGER PRIMARY KEY, title TEXT, page_number INTEGER, language_code TEXT);
