/*
 * Controller base that adds a flag, which setFlagged raises.
 */
package app.net;

public abstract class FlaggedBase extends BaseController {
    boolean flagged = false;

    public abstract void onUpdate();

    public void setFlagged() {
        this.flagged = true;
    }
}
