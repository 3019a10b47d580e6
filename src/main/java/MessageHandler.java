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
            this.owner.showRank();
         }
         if(command == 14) {
            // A sent score ends the survival run, as the send prompt says: back to the front menu,
            // switched under the canvas lock that frames and keys take, as this is the poster's thread.
            synchronized(GameCanvas.instance) {
               ScoreManager.stopStats();
               BaseScreen.clearScreen();
               GameCanvas.stopMusic();
               GameCanvas.instance.openMenu();
               MessageBox.show(message);
            }
         }
      } else {
         MessageBox.show(message);
      }

      ScoreManager.clearCommand(command);
      System.out.println(message);
   }
}
