DELETE FROM wf.xref_track WHERE xreference_id IN (?);
