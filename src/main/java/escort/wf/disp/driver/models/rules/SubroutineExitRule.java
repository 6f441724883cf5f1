/*
 * Rule marking subroutine exit; it takes the source rule's id.
 */
package escort.wf.disp.driver.models.rules;

public class SubroutineExitRule extends BaseRule {
    public static final int TYPE = 12;

    public SubroutineExitRule(BaseRule sourceRule) { setId(sourceRule.getId()); }
}
