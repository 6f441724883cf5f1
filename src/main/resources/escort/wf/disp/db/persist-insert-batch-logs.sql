INSERT INTO wf.disp_log (xref_id, type, message)
VALUES
?;
