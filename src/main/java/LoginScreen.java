/*
 * Runs a full-screen account screen with four modes: login, new-user registration, a summary for a
 * saved account, and profile editing. setState rebuilds the FormPanel's components for each mode.
 * The form hands each activated component to handleAction, which checks the current mode,
 * validates input, and then either switches mode or calls submitRequest. submitRequest writes a
 * request id and strings into an HttpPoster body and sends it with a NetworkListener that wraps
 * this screen. Keys and pointer events go straight to the form, and a thread started by startLoop
 * repaints until running is cleared.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class LoginScreen extends Canvas implements ActionListener, Runnable {
	/**
	 * Holds one of the STATE_ constants, which handleAction reads to choose its branch, so it must
	 * always match the components setState last built.
	 */
	private byte state;
	/**
	 * Set by startLoop and cleared when the user leaves the screen, which ends the loop in run.
	 */
	private boolean running;
	/**
	 * Credentials for request 3, taken either from the stored account or from the login fields.
	 */
	String accountName;
	String password;
	FormPanel form;
	/**
	 * Captured from the display at construction and restored when the user backs out of the login
	 * or saved-account modes.
	 */
	private Displayable previousScreen;
	
	private Label accountLabel;
	InputField accountField;
	private Label passwordLabel;
	InputField passwordField;
	
	private Label nickLabel;
	InputField nickField;
	private Label phoneLabel;
	InputField phoneField;

	private FormButton registerButton;
	private FormButton newUserButton;
	private FormButton submitButton;
	private FormButton editButton;
	private FormButton saveButton;
	private FormButton deleteButton;
	
	private Label noteLabel;
	
	private Label vietHoaLabel;
	private FormButton enterButton;
	
	/**
	 * Each mode has one branch in setState and one in handleAction.
	 */
	private static final byte STATE_LOGIN   = 0;
	private static final byte STATE_NEWUSER = 1;
	private static final byte STATE_ENTERID = 2;
	private static final byte STATE_MODIFY  = 3;
	
	public LoginScreen(MIDlet midlet, int width, int height) {
		setFullScreenMode(true);
		// The form must exist before setState runs, because setState starts with form.clear().
		this.form = new FormPanel(midlet, width, height);
		this.form.setListener(this); // pass actions from FormPanel to LoginScreen
		this.previousScreen = Display.getDisplay(midlet).getCurrent();
		
		// A saved account skips the login form: it shows the summary and logs in again at once
		// with the stored credentials.
		if(ScoreManager.isRegistered()) { // already logged in before!
			setState(STATE_ENTERID);
			String[] acc = ScoreManager.getAccount();
			accountName = acc[0];
			password = acc[1];
			submitRequest((short) 3);
		} else { // never logged in before
			setState(STATE_LOGIN);
		}
	}
	
	/**
	 * Discards the form's contents and creates fresh components for the mode. The acc indexes 0 to
	 * 3 are account, password, nick and phone, as the labels show. Component fields left over from
	 * earlier modes keep their old objects but are no longer on the form.
	 */
	public final void setState(byte s) {
		this.state = s;
		this.form.clear();
		
		if(s == STATE_LOGIN) {
			// The login fields are prefilled from storage, so a returning user can simply
			// resubmit.
			String[] acc = ScoreManager.getAccount();
			accountLabel = new Label("Tài khoản: ");
			accountField = new InputField((byte) 0, acc[0], "Tài khoản");
			passwordLabel = new Label("Mật khẩu: ");
			passwordField = new InputField((byte) 1, acc[1], "Mật khẩu");
			registerButton = new FormButton("Đăng ký");
			newUserButton = new FormButton("Đăng kí nợ mới hộ");
			
			this.form.append(accountLabel);
			this.form.append(accountField);
			this.form.append(passwordLabel);
			this.form.append(passwordField);
			this.form.append(registerButton);
			this.form.append(newUserButton);
			return;
		} else if(s == STATE_NEWUSER) {
			accountLabel = new Label("Tài khoản: (2-15 ký tự)");
			accountField = new InputField((byte) 0, "", "Tài khoản");
			passwordLabel = new Label("Mật khẩu: (6-15 ký tự)");
			passwordField = new InputField((byte) 1, "", "Mật khẩu");
			
			nickLabel = new Label("Nick name: ");
			nickField = new InputField((byte) 0, "", "Nick name");
			phoneLabel = new Label("Số điện thoại: ");
			phoneField = new InputField((byte) 0, "", "Số điện thoại");
			
			noteLabel = new Label("Chú thích: Hãy điền số điện thoại thật.");

			submitButton = new FormButton("Đăng kí");
			
			this.form.append(accountLabel);
			this.form.append(accountField);
			this.form.append(passwordLabel);
			this.form.append(passwordField);
			
			this.form.append(nickLabel);
			this.form.append(nickField);
			this.form.append(phoneLabel);
			this.form.append(phoneField);
			
			this.form.append(noteLabel);

			this.form.append(submitButton);
			return;
		} else if(s == STATE_ENTERID) {
			// This mode shows plain labels with no input fields, so nothing here can be edited.
			String[] acc = ScoreManager.getAccount();
			accountLabel = new Label("Tài khoản: " + acc[0]);
			nickLabel = new Label("Nick name: " + acc[2]);
			phoneLabel = new Label("Số điện thoại: " + acc[3]);
			
			editButton = new FormButton("Sửa chữa tư liệu");
			deleteButton = new FormButton("Xóa tài khoản");
			vietHoaLabel = new Label("Việt hóa: NHOMDICH.");
			enterButton = new FormButton("Vào hệ thống điểm");
			
			this.form.append(accountLabel);
			this.form.append(nickLabel);
			this.form.append(phoneLabel);
			this.form.append(editButton);
			this.form.append(deleteButton);
			this.form.append(vietHoaLabel);
			this.form.append(enterButton);
			return;
		} else if(s == STATE_MODIFY) {
			// The account name is a fixed label in this mode, and only nick and phone can be
			// edited.
			String[] acc = ScoreManager.getAccount();
			accountLabel = new Label("Tài khoản: " + acc[0]);

			nickLabel = new Label("Nick name: ");
			nickField = new InputField((byte) 0, acc[2], "Nick name");
			phoneLabel = new Label("Số điện thoại: ");
			phoneField = new InputField((byte) 0, acc[3], "Số điện thoại");
			
			saveButton = new FormButton("Bảo tồn");
			
			this.form.append(accountLabel);
			this.form.append(nickLabel);
			this.form.append(nickField);
			this.form.append(phoneLabel);
			this.form.append(phoneField);
			this.form.append(saveButton);
			return;
		}
	}
	/**
	 * Compares the component against the fields built for the current mode, so a field from
	 * another mode never matches here.
	 */
	public final void handleAction(Sprite component) {		
		if(state == STATE_LOGIN) {
			// we are now in login screen
			if(component.equals(accountField)) {
				accountField.open();
			} else if(component.equals(passwordField)) {
				passwordField.open();
			} else if(component.equals(registerButton)) {
				// Both fields must be non-empty. Their text is copied into accountName and
				// password before the send, because request 3 reads only those two fields.
				if(accountField.getText().equals("") || passwordField.getText().equals("")) {
					form.showAlert("Hãy nhập vào tài khoản và mật mã");
				} else {
					accountName = accountField.getText();
					password = passwordField.getText();
					submitRequest((short) 3);
				}
			} else if(component.equals(newUserButton)) {
				setState(STATE_NEWUSER);
			} else if(component.equals(form.getBackButton())) {
				// Backing out of login returns to the summary if an account is stored, and
				// otherwise leaves the screen.
				if(ScoreManager.isRegistered()) {
					setState(STATE_ENTERID);
				} else {
					Display.getDisplay(form.getMidlet()).setCurrent(previousScreen);
					running = false;
				}
			}
		} else if(state == STATE_NEWUSER) {
			// new user
			if(component.equals(form.getBackButton())) {
				setState(STATE_LOGIN);
			} else if(component.equals(accountField)) {
				accountField.open();
			} else if(component.equals(passwordField)) {
				passwordField.open();
			} else if(component.equals(nickField)) {
				nickField.open();
			} else if(component.equals(phoneField)) {
				phoneField.open();
			} else if(component.equals(submitButton)) {
				String name = accountField.getText();
				String pass = passwordField.getText();
				String phone = phoneField.getText();
				// The checks run in this order: non-empty, then account length 2 to 15, then
				// password length 6 to 15, then digits only. Nick is never checked.
				if(name.equals("") || pass.equals("") || phone.equals("")) {
					form.showAlert("Hãy nhập vào tài khoản, mật khẩu và số điện thoại di động");
				} else {
					if (name.length() < 2 || name.length() > 15) {
						form.showAlert("Tài khoản dài từ 2-15 ký tự");
					} else if (pass.length() < 6 || pass.length() > 15) {
						form.showAlert("Chiều dài mật khẩu từ 6-15 ký tự");
					} else {
						boolean correct = true;
						// The phone is known to be non-empty here. For "09a1" the loop stops at
						// 'a' and shows the alert.
						for(short i = 0; i < phone.length(); i++) {
							char c = phone.charAt(i);
							if(c < '0' || c > '9') {
								correct = false;
								break;
							}
						}
						if(correct) {
							// we can submit!
							submitRequest((short) 4);
						} else {
							form.showAlert("Hãy nhập chính xác số điện thoại di động");
						}
					}
				}
			}
		} else if(state == STATE_ENTERID) {
			// user already registered
			if(component.equals(editButton)) {
				setState(STATE_MODIFY);
			} else if(component.equals(deleteButton)) {
				// Deleting overwrites the stored account with empty strings and goes back to the
				// login form.
				ScoreManager.saveAccount("", "", "", "");
				setState(STATE_LOGIN);
			} else if(component.equals(form.getBackButton())) {
				Display.getDisplay(form.getMidlet()).setCurrent(previousScreen);
				running = false;
			} else if(component.equals(enterButton)) {
				try {
					// A failed platform request is only logged, and the screen stays as it is.
					form.getMidlet().platformRequest("http://wap.gameportal.example");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else if(state == STATE_MODIFY) {
			// modifying account info
			if(component.equals(form.getBackButton())) {
				setState(STATE_ENTERID);
			} else if(component.equals(nickField)) {
				nickField.open();
			} else if(component.equals(phoneField)) {
				phoneField.open();
			} else if(component.equals(saveButton)) {
				String phone = phoneField.getText();
				// Only the phone must be non-empty, and nick may be blank.
				if(phone.equals("")) {
					form.showAlert("Hãy nhập vào số điện thoại của bạn");
				} else {
					submitRequest((short) 15);
				}
			}
		}
	}
	/**
	 * Builds a new listener and poster on every call. The body is a big-endian short id followed
	 * by writeUTF strings, each a 2-byte length plus modified UTF-8. For example, id 3 with name
	 * "ab" starts 00 03 00 02 61 62. An IOException is only logged, and whatever was written is
	 * still sent.
	 */
	private void submitRequest(short requestType) {
		NetworkListener listener = new NetworkListener(this);
		if(requestType == 3) { // load profile / log in
			HttpPoster poster = new HttpPoster(listener);
			String name = accountName;
			String pass = password;
			poster.callback = listener;
			poster.requestId = 3;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			try {
				out.writeShort(poster.requestId);
				out.writeUTF(name);
				out.writeUTF(pass);
			} catch (IOException e) {
				e.printStackTrace();
			}
			poster.body = stream.toByteArray();
			poster.send();
			// The status text depends on whether an account is stored, which tells an automatic
			// reload apart from a login typed by the user.
			if(ScoreManager.isRegistered()) {
				form.showStatus("Đang tải dữ liệu cá nhân");
			} else {
				form.showStatus("Đang đăng ký, hãy chờ một chút");
			}
		} else if(requestType == 15) { // modify account info
			// Request 15 takes name and password from storage, not from fields, because the modify
			// mode has no account fields.
			String[] acc = ScoreManager.getAccount();
			HttpPoster poster = new HttpPoster(listener);
			String phone = phoneField.getText();
			String nick = nickField.getText();
			String name = acc[0];
			String pass = acc[1];
			poster.callback = listener;
			poster.requestId = 15;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			try {
				out.writeShort(poster.requestId);
				out.writeUTF(name);
				out.writeUTF(pass);
				// Phone and nick pass through Utils.encode, but name and password are written as
				// typed.
				out.writeUTF(Utils.encode(phone));
				out.writeUTF(Utils.encode(nick));
			} catch (IOException e) {
				e.printStackTrace();
			}
			poster.body = stream.toByteArray();
			poster.send();
			form.showStatus("Đang thao tác, hãy chờ");
		} else if(requestType == 4) { // register new account
			// Reads the fields directly; handleAction has already validated them before calling
			// with type 4.
			String name = accountField.getText();
			String pass = passwordField.getText();
			String phone = phoneField.getText();
			String nick = nickField.getText();
			HttpPoster poster = new HttpPoster(listener);
			poster.callback = listener;
			poster.requestId = 4;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			try {
				out.writeShort(poster.requestId);
				out.writeUTF(name);
				out.writeUTF(pass);
				out.writeUTF(Utils.encode(phone));
				out.writeUTF(Utils.encode(nick));
			} catch (IOException e) {
				e.printStackTrace();
			}
			poster.body = stream.toByteArray();
			poster.send();
			form.showStatus("Đang đăng kí, hãy chờ");
		} else {
			// Any other type is only printed, and nothing is sent.
			System.out.println("Lỗi Network: " + requestType);
		}
	}
	public final void paint(Graphics g) {
		form.draw(g);
	}
	public final void keyPressed(int keyCode) {
		// Raw key codes are mapped through KeyMap before the form sees them.
		int code = KeyMap.mapKey(keyCode);
		this.form.handleKey(code);
	}
	public final void pointerPressed(int x, int y) {
		this.form.handlePress(x, y);
	}
	public final void pointerDragged(int x, int y) {
		// Only the y coordinate is passed on for drags.
		this.form.handleDrag(y);
	}
	public final void startLoop() { // start the draw thread if it is not running yet
		// The check stops a second repaint thread from starting while one is already running.
		if(running == false) {
			running = true;
			Thread t = new Thread(this);
			t.start();
		}
	}
	public final void run() {
		while(running) {
			// serviceRepaints makes the paint finish before the sleep, so frames come about every
			// 30 ms plus drawing time.
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(30);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
