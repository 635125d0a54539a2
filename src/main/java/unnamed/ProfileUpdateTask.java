/*
 * Runs on demand to save the target form's account through the CoreClient singleton, passing false
 * as the second argument.
 */
package unnamed;

final class ProfileUpdateTask implements Runnable {
    private final AccountSetupForm target;

    ProfileUpdateTask(AccountSetupForm target) {
        this.target = target;
    }

    public final void run() {
        AccountSetupForm that;
        CoreClient.getInstance().saveAccount((that = this.target).account, false);
    }
    
}
