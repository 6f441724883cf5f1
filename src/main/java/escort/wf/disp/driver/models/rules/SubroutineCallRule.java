/*
 * Launches a subroutine. progress first takes the successor from the base class, then launches the
 * alternative rule as the subroutine entry and returns that successor. initialize only logs an
 * error when the alternative is not a SubroutineEnterRule, and progress launches any non-null
 * alternative.
 */
package escort.wf.disp.driver.models.rules;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubroutineCallRule extends BaseRule implements ClientContextAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(SubroutineCallRule.class);

    private String name;

    @Override
    public BaseRule progress(DispContext dispContext) {
        // The successor is fetched before the launch and returned only after it.
        BaseRule nextRule = super.progress(dispContext);

        BaseRule subroutineEnterRule = getAlternative();
        // A missing alternative aborts with DispException instead of skipping the call.
        if (subroutineEnterRule == null) { throw new DispException("{}: Couldn't launch a subroutine {}", dispContext, this); }
        subroutineEnterRule.launch(dispContext);
        return nextRule;
    }

    @Override
    public void initialize(ClientContext clientContext) {
        if (!(getAlternative() instanceof SubroutineEnterRule)) {
            LOGGER.error("SubroutineCallRule {} must point to a SubroutineEnterRule but points to {}", this, getAlternative());
        }
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @Override
    public StringBuilder toString(StringBuilder collector) { return super.toString(collector).append(",-->").append(name); }
}
