SELECT table_name || '.' || column_name AS key, coalesce(character_maximum_length, 2147483647) AS width
FROM information_schema.columns
WHERE table_schema = 'wf' AND table_name IN ('xref_event', 'xref_track')
