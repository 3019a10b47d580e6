/*
 * Opens a text-entry form titled with an InputField's hint and prefilled with its raw text.
 * Confirming copies the text back to that owner, and both commands return to the screen shown
 * before the form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class InputForm extends Form implements CommandListener {
    private Displayable previousScreen;
    private TextField inputField;
    private Command okCommand;
    private Command backCommand;
    private InputField owner;

    public InputForm(InputField owner) {
        super(InputField.getHintText(owner));
        this.owner = owner;
        // Captured at construction, before this form is shown, so it is the screen to return to.
        this.previousScreen = Display.getDisplay(owner.grid.getMidlet()).getCurrent();
        this.backCommand = new Command("Quay lại", Command.BACK, 1);
        this.okCommand = new Command("Xác nhận", Command.ITEM, 1);
        // Holds at most 20 characters.
        this.inputField = new TextField("", "", 20, TextField.ANY);
        this.inputField.setString(InputField.getRawText(owner));
        this.append(this.inputField);
        this.addCommand(this.backCommand);
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
    }

    /**
     * Any command other than OK, including back, leaves the owner's text unchanged.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        if (cmd == this.okCommand) {
            this.owner.setText(this.inputField.getString());
        }
        Display.getDisplay(this.owner.grid.getMidlet()).setCurrent(this.previousScreen);
    }
}
