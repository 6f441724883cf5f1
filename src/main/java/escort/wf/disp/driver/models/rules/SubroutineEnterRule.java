/*
 * Rule marking subroutine entry; it takes the source rule's id.
 */
package escort.wf.disp.driver.models.rules;

public class SubroutineEnterRule extends BaseRule {
    public static final int TYPE = 11;

    public SubroutineEnterRule(BaseRule sourceRule) { setId(sourceRule.getId()); }
}
