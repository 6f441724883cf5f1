SELECT v.name, x.modifier, x.value, v.type
FROM cfg.wf_lookup_var v
JOIN cfg.wf_lookup_var_value x ON x.name = v.name
