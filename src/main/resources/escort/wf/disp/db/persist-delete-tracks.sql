DELETE FROM wf.xref_track WHERE id IN (?);
