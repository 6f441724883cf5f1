-- The workflow configuration in 21 result sets, read in this order.

-- 1. events
SELECT event_code, qualifier_type_code FROM cfg.wf_event ORDER BY event_code;

-- 2. dispositions
SELECT type, code, qualifier_type_code FROM cfg.wf_disposition ORDER BY type, code;

-- 3. tracks
SELECT track_code, close_if_stopped, allow_open_via_user_logged_event, allow_open_via_track_connector, expression,
       default_event_code, false_expression_behavior, false_expression_event_code, sort_order
FROM cfg.wf_track
ORDER BY sort_order, track_code;

-- 4. further track expressions
SELECT expression, event_code, track_code FROM cfg.wf_track_expression ORDER BY track_code, event_code;

-- 5. diagram items
SELECT id, track_code, diagram_code, item_type, next_item_id, other_item_id FROM cfg.wf_item ORDER BY id;

-- 6. event items (columns 3 to 6 are not read)
SELECT d.id, d.event_code, NULL, NULL, NULL, NULL, d.qualifier_formula
FROM cfg.wf_item_event d JOIN cfg.wf_item i ON i.id = d.id AND i.item_type = 1
ORDER BY d.id;

-- 7. disposition items
SELECT d.id, d.disp_type, d.disp_code, d.group_formula, d.qualifier_formula, d.order_formula
FROM cfg.wf_item_disposition d JOIN cfg.wf_item i ON i.id = d.id AND i.item_type = 2
ORDER BY d.id;

-- 8. logical items (column 2 is not read)
SELECT d.id, NULL, d.expression
FROM cfg.wf_item_logical d JOIN cfg.wf_item i ON i.id = d.id AND i.item_type = 3
ORDER BY d.id;

-- 9. track question items (column 2 is not read)
SELECT d.id, NULL, d.question_track, d.question_type
FROM cfg.wf_item_track_question d JOIN cfg.wf_item i ON i.id = d.id AND i.item_type = 4
ORDER BY d.id;

-- 10. pointers
SELECT d.id, d.name
FROM cfg.wf_item_label d JOIN cfg.wf_item i ON i.id = d.id AND i.item_type = 5
ORDER BY d.id;

-- 11. connectors
SELECT d.id, d.name
FROM cfg.wf_item_label d JOIN cfg.wf_item i ON i.id = d.id AND i.item_type = 6
ORDER BY d.id;

-- 12. track pointers
SELECT d.id, d.behavior
FROM cfg.wf_item_track_pointer d JOIN cfg.wf_item i ON i.id = d.id AND i.item_type = 7
ORDER BY d.id;

-- 13. track connectors (column 2 is not read)
SELECT d.id, NULL, d.weight
FROM cfg.wf_item_track_connector d JOIN cfg.wf_item i ON i.id = d.id AND i.item_type = 8
ORDER BY d.id;

-- 14. assignments
SELECT d.id, d.variable_name, d.expression
FROM cfg.wf_item_assignment d JOIN cfg.wf_item i ON i.id = d.id AND i.item_type = 9
ORDER BY d.id;

-- 15. comments
SELECT d.id, d.text
FROM cfg.wf_item_comment d JOIN cfg.wf_item i ON i.id = d.id AND i.item_type = 10
ORDER BY d.id;

-- 16. subroutine calls
SELECT d.id, d.name
FROM cfg.wf_item_label d JOIN cfg.wf_item i ON i.id = d.id AND i.item_type = 13
ORDER BY d.id;

-- 17. account variables, in the order of the account columns the batches load
SELECT wf_client_var_name FROM cfg.wf_var_table_meta WHERE active ORDER BY wf_client_var_name;

-- 18. diagram variables
SELECT name FROM cfg.wf_diagram_var ORDER BY name;

-- 19. lookup variables
SELECT name FROM cfg.wf_lookup_var ORDER BY name;

-- 20. global variables
SELECT name, type FROM cfg.wf_global_var ORDER BY name;

-- 21. diagrams
SELECT code, name FROM cfg.wf_diagram ORDER BY code;
