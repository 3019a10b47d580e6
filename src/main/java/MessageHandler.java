final class MessageHandler extends PaymentEndpoint {
   private final MenuScreen owner;

   MessageHandler(MenuScreen owner) {
      this.owner = owner;
   }

   /**
    * Status 0 is success, and only command 8 carries rank data. Any other status alerts the
    * message. The command is cleared either way.
    */
   public void sendRequest(int command, int status, String message) {
      if(status == 0) {
         if(command == 8) {
            ScoreManager.parseRankData(message);
            this.owner.playIntroSound();
         }
      } else {
         MessageBox.show(message);
      }

      ScoreManager.clearCommand(command);
      System.out.println(message);
   }
}
