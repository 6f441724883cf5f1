TRUNCATE wf.disp_queue, wf.disp_batch, wf.disp_session;
