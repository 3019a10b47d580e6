/**
 * LoginScreen's answer to its requests, shaped like MessageHandler: a successful login (3),
 * registration (4) or profile edit (15) stores the account and shows it; any other answer is shown
 * on the form. The command is cleared either way.
 */
final class NetworkListener extends PaymentEndpoint {
    private final LoginScreen owner;

    NetworkListener(LoginScreen owner) {
        this.owner = owner;
    }

    public void sendRequest(int command, int status, String message) {
        // Status 0 counts as success only for these three commands. A nonzero status, or status 0
        // with any other command, goes to the alert branch.
        if (status == 0 && (command == 3 || command == 4 || command == 15)) {
            if (command == 3) {
                // the login answer carries the stored profile as nickName=/phoneNumber= lines
                ScoreManager.saveAccount(owner.accountName, owner.password,
                        Utils.readString(message, "nickName"), Utils.readString(message, "phoneNumber"));
            } else if (command == 4) {
                // Registration saves what the user typed in the form; the reply text is not read
                // here.
                ScoreManager.saveAccount(owner.accountField.getText(), owner.passwordField.getText(),
                        owner.nickField.getText(), owner.phoneField.getText());
            } else {
                String[] acc = ScoreManager.getAccount();
                // Keeps the saved account name and password (entries 0 and 1) and replaces only
                // the nick and phone.
                ScoreManager.saveAccount(acc[0], acc[1], owner.nickField.getText(), owner.phoneField.getText());
            }
            // Switches the login screen to state 2 once the account is saved.
            owner.setState((byte) 2);
        } else {
            owner.form.showAlert(message);
        }
        // Runs on both branches, after the answer has been handled.
        ScoreManager.clearCommand(command);
        System.out.println(message);
    }
}
