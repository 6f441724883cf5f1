ANALYZE wf.disp_queue;
ANALYZE wf.disp_batch;
ANALYZE wf.xref_track;
ANALYZE wf.xref_event;
