/*
 * Carries a workflow's loaded pieces as plain lists: its events, dispositions, diagrams, tracks
 * and launch-event track expressions. It also holds the rules, split by kind, next to a combined
 * list of rule proxies, plus the account, diagram, lookup and global variable names. The class has
 * no behavior of its own; every field is set and read independently and stays null until its
 * setter is called. Lists are stored and returned by reference, so a caller editing a returned
 * list changes what every other holder of this object sees.
 */
package escort.wf.disp.driver.models.disp;

import escort.wf.disp.driver.models.lookup.GlobalVariableDef;
import escort.wf.disp.driver.models.rules.AssignmentRule;
import escort.wf.disp.driver.models.rules.BaseRuleProxy;
import escort.wf.disp.driver.models.rules.CommentRule;
import escort.wf.disp.driver.models.rules.ConnectorRule;
import escort.wf.disp.driver.models.rules.DispositionRule;
import escort.wf.disp.driver.models.rules.EventRule;
import escort.wf.disp.driver.models.rules.LogicalRule;
import escort.wf.disp.driver.models.rules.PointerRule;
import escort.wf.disp.driver.models.rules.SubroutineCallRule;
import escort.wf.disp.driver.models.rules.TrackConnectorRule;
import escort.wf.disp.driver.models.rules.TrackPointerRule;
import escort.wf.disp.driver.models.rules.TrackQuestionRule;

import java.util.List;

/**
 * General information about a workflow: events, dispositions, diagrams, tracks,
 * rules and variable names.
 */
public class WorkflowInfo {
	/**
	 * Event and disposition definitions are held as DispEvent and DispDisposition objects,
	 * separate from the event and disposition rules held further down.
	 */
	private List<DispEvent> workflowEvents;
	private List<DispDisposition> workflowDispositions;
	private List<Diagram> diagrams;
	private List<DispTrack> tracks;
	/**
	 * An entry here only launches its event after initialize has resolved the event code; until
	 * then evaluate logs an error and returns false.
	 */
	private List<DispTrackLaunchEventExpression> trackExpressions;	
	
	// Rule setters are named differently from their getters (e.g. getEvents / setEventRules)
	private List<BaseRuleProxy> rules;
	/**
	 * Each typed list is kept apart from the combined rules list, and nothing here keeps them
	 * consistent, so a rule added to one is not added to the other.
	 */
	private List<EventRule> events;
	private List<DispositionRule> dispositions;
	private List<LogicalRule> logicals;
	private List<TrackQuestionRule> trackQuestions;
	private List<PointerRule> pointers;
	private List<ConnectorRule> connectors;
	private List<TrackPointerRule> trackPointers;
	private List<TrackConnectorRule> trackConnectors;
	private List<AssignmentRule> variables;
	private List<CommentRule> comments;
	private List<SubroutineCallRule> subroutines;

	
	private List<String> accountVarNames;
	private List<String> diagramVarNames;
	private List<String> lookupVarNames;
	
	/**
	 * Unlike the three name lists above, this one holds GlobalVariableDef objects rather than
	 * strings.
	 */
	private List<GlobalVariableDef> globalVarNames;
	
	public List<DispEvent> getWorkflowEvents() {
		return workflowEvents;
	}
	
	public void setWorkflowEvents(List<DispEvent> workflowEvents) {
		this.workflowEvents = workflowEvents;
	}
	
	public List<DispDisposition> getWorkflowDispositions() {
		return workflowDispositions;
	}
	
	public void setWorkflowDispositions(List<DispDisposition> workflowDispositions) {
		this.workflowDispositions = workflowDispositions;
	}
	
	public List<DispTrack> getTracks() {
		return tracks;
	}
	
	public void setTracks(List<DispTrack> tracks) {
		this.tracks = tracks;
	}
	
	public List<BaseRuleProxy> getRules() {
		return rules;
	}
	
	public void setRules(List<BaseRuleProxy> rules) {
		this.rules = rules;
	}
	
	/**
	 * Returns the EventRule list, not the DispEvent list that getWorkflowEvents returns.
	 */
	public List<EventRule> getEvents() { return events; }
	public void setEventRules(List<EventRule> events) { this.events = events; }

	public List<DispositionRule> getDispositions() { return dispositions; }
	public void setDispositionRules(List<DispositionRule> dispositions) { this.dispositions = dispositions; }

	public List<LogicalRule> getLogicals() { return logicals; }
	public void setLogicalRules(List<LogicalRule> logicals) { this.logicals = logicals; }

	public List<TrackQuestionRule> getTrackQuestions() { return trackQuestions; }
	public void setTrackQuestionRules(List<TrackQuestionRule> trackQuestions) { this.trackQuestions = trackQuestions; }

	public List<PointerRule> getPointers() { return pointers; }
	public void setPointerRules(List<PointerRule> pointers) { this.pointers = pointers; }

	public List<ConnectorRule> getConnectors() { return connectors; }
	public void setConnectorRules(List<ConnectorRule> connectors) { this.connectors = connectors; }

	public List<TrackPointerRule> getTrackPointers() { return trackPointers; }
	public void setTrackPointerRules(List<TrackPointerRule> trackPointers) { this.trackPointers = trackPointers; }
	
	public List<TrackConnectorRule> getTrackConnectors() { return trackConnectors; }
	public void setTrackConnectorRules(List<TrackConnectorRule> trackConnectors) { this.trackConnectors = trackConnectors; }

	public List<AssignmentRule> getVariables() { return variables; }
	public void setVariableRules(List<AssignmentRule> variables) { this.variables = variables; }

	public List<CommentRule> getComments() {
		return comments;
	}
	public void setCommentRules(List<CommentRule> comments) {
		this.comments = comments;
	}
	
	public List<SubroutineCallRule> getSubroutines() {
		return subroutines;
	}
	public void setSubroutineRules(List<SubroutineCallRule> subroutines) {
		this.subroutines = subroutines;
	}
	
	public List<String> getAccountVarNames() {
		return accountVarNames;
	}

	public void setAccountVarNames(List<String> accountVarNames) {
		this.accountVarNames = accountVarNames;
	}

	public List<String> getDiagramVarNames() {
		return diagramVarNames;
	}

	public void setDiagramVarNames(List<String> diagramVarNames) {
		this.diagramVarNames = diagramVarNames;
	}
	
	public List<String> getLookupVarNames() {
		return lookupVarNames;
	}

	public void setLookupVarNames(List<String> lookupVarNames) {
		this.lookupVarNames = lookupVarNames;
	}
	
	/**
	 * Assigns nothing, so every list getter returns null until the matching setter runs.
	 */
	public WorkflowInfo() {
	
	}


	/**
	 * Returns the inherited Object form, which is the class name and hash, with none of the field
	 * contents.
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	public List<DispTrackLaunchEventExpression> getTrackExpressions() {
		return trackExpressions;
	}

	public void setTrackExpressions(List<DispTrackLaunchEventExpression> trackExpressions) {
		this.trackExpressions = trackExpressions;
	}

	public List<Diagram> getDiagrams() {
		return diagrams;
	}

	public void setDiagrams(List<Diagram> diagrams) {
		this.diagrams = diagrams;
	}
	
	
	public List<GlobalVariableDef> getGlobalVarNames() {
		return globalVarNames;
	}

	public void setGlobalVarNames(List<GlobalVariableDef> globalVarNames) {
		this.globalVarNames = globalVarNames;
	}
}
