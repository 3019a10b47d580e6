import java.util.Vector;

public final class EventRunner{
	public EventRunner(){
		// A new game's phase 0 becomes 1 with its first runner; a later scene keeps the story phase.
		if (SaveManager.phase == 0) SaveManager.phase = 1;
	}

	public Event[] events;	
	private Event pendingEvent;
	private Event matchedEvent;
	public Event triggeredEvent;
	private Event currentEvent;
	private boolean running;
	private boolean paused;
	public boolean active;
	/**
	 * True while update runs a script line: a box or dialogue opened meanwhile is that line's, and
	 * only its closing moves the script on.
	 */
	public boolean runningLine;
	public boolean hasTriggered;
	private boolean conditionState;
	private boolean inComment;
	private short waitCount;
	private short waitLimit;
	private byte lastResult;
	private short lineIndex;
	/**
	 * Starts at -1 so that line 0 passes the lineIndex > lastLineIndex test on the first update.
	 */
	private short lastLineIndex = -1;
	private long pauseStart;
	private short pauseDuration;
	// pairs of (depth, 1 if the block at that depth runs, else 0)
	private short[] conditionStack;
	private short depth;
	// pairs of (depth as text, chosen reply)
	private String[] choiceResults;
	
	private static Event[] autoEvents;
	
	/**
	 * Keeps one reply per depth, stored as text. Recording again at the same depth replaces the
	 * old reply.
	 */
	public final void recordChoice(String choice){
		CheatForm.debugLog("Gia nhập lựa chọn kết quả"+depth+","+choice);
		if(choiceResults == null){
			choiceResults = new String[2];
			choiceResults[0] = String.valueOf(depth);
			choiceResults[1] = choice;
		}
		else {
			for(int i=0;i<choiceResults.length;i+=2){
				if(choiceResults[i].equals(String.valueOf(depth))){
					choiceResults[i+1] = choice;
					return ;
				}
			}
			String[] temp = new String[choiceResults.length+2];
			System.arraycopy(choiceResults, 0, temp, 0, choiceResults.length);
			choiceResults = temp;
			choiceResults[choiceResults.length-2] = String.valueOf(depth);
			choiceResults[choiceResults.length-1] = choice;
		}
	}
	/**
	 * Drops the first pair for the current depth and every pair stored after it. If that pair is
	 * first, the whole array is dropped. With no pair for the current depth, nothing changes.
	 */
	private void clearChoice(){
		if (choiceResults == null) return;
		short targetIdx=-1;
		for(int i=choiceResults.length-1;i>0;i-=2){
			if (Utils.parseInt(choiceResults[i - 1]) == depth){
				targetIdx = (short)(i - 1);
			}
		}
		if(targetIdx>0){
			String[] temp = new String[targetIdx];
			System.arraycopy(choiceResults, 0, temp, 0, temp.length);
			choiceResults = temp;
			CheatForm.debugLog("Dời ra lựa chọn kết quả tầng"+depth);
		}
		else if(targetIdx == 0){
			choiceResults = null;
			CheatForm.debugLog("Dời ra lựa chọn kết quả tầng"+depth);
		}
	}
	/**
	 * Replies are looked up by the current depth. A choice test only sees a reply recorded at the
	 * same depth as itself.
	 */
	private String getChoice(){
		for(int i = 0;choiceResults != null && i<choiceResults.length-1;i+=2){
			if(Utils.parseInt(choiceResults[i]) == depth){
				return choiceResults[i+1];
			}
		}
		return null;
	}
	private void setCondition(boolean state){
		if (conditionStack == null){
			conditionStack = new short[2];
			conditionStack[0] = depth;
			conditionStack[1] = state ? (short)1 : (short)0;
		}
		else{
			short[] temp;
			for(int i=0;i<conditionStack.length;i+=2){
				if(conditionStack[i] == depth){
					conditionStack[i+1] = state ? (short)1 : (short)0;
					return;
				}
			}
			temp = new short[conditionStack.length + 2];
			System.arraycopy(conditionStack, 0, temp, 0, conditionStack.length);
			conditionStack = temp;
			conditionStack[conditionStack.length-2] = depth;
			conditionStack[conditionStack.length-1] = state ? (short)1 : (short)0;			
		}
	}
	/**
	 * A block is suppressed if it or any enclosing block recorded 0. For example, with stack {1,1,
	 * 2,0} at depth 2 this returns false. After the "}" at depth 2 the stack is {1,1} at depth 1,
	 * and it returns true again.
	 */
	private boolean conditionsHold(){
		for(int i=0;conditionStack != null && i<conditionStack.length-1;i+=2){
			if((conditionStack[i] <= depth)&&(conditionStack[i+1] == 0))
				return false;
		}
		return true;
	}
	public final void update(){
		short[] visibleRect = SaveManager.profile != null ? SaveManager.profile.getRects(1) : null;
		if(!active && visibleRect != null && SaveManager.profile != null){
			matchedEvent = findAutoEventInRect(visibleRect);
			if(matchedEvent != null){
				// pendingEvent remembers the last auto event found. An event fires only when the
				// match changes, not on every update while the player stands in its area. Leaving
				// all areas clears it, so re-entering can fire the event again.
				if(pendingEvent == null){
					pendingEvent = matchedEvent;
					if(pendingEvent.auto && pendingEvent.enabled){
						triggerEvent(pendingEvent);
					}
				}
				else if(pendingEvent != matchedEvent){
					pendingEvent = null;
					pendingEvent = matchedEvent;
					if(pendingEvent.auto && pendingEvent.enabled){
						triggerEvent(pendingEvent);
					}						
				}
			}
			else{
				pendingEvent = null;
			}
		}
		visibleRect = SaveManager.profile != null ? SaveManager.profile.getRects(1) : null;
		if(!active&&visibleRect != null){	
			boolean anyFound = false;
			// The first enabled, non-auto event with type 0 or 1 that is not done and overlaps the
			// view rect is exposed through triggeredEvent. Array order decides between overlapping
			// events.
			for(int i = 0; events != null && i<events.length;i++){
				if(Utils.rectsIntersect(
						events[i].area[0],
						events[i].area[1],
						events[i].area[2],
						events[i].area[3],
						visibleRect[0],
						visibleRect[1],
						visibleRect[2],
						visibleRect[3]
				)){
					if(events[i].enabled && events[i].script != null){
						if(!events[i].auto && events[i].type<=1){
							if (!isEventDone(events[i].id)){
								anyFound = true;
								hasTriggered = true;
								triggeredEvent = events[i];
								break;
							}
						}
					}
				}
			}
			if (anyFound == false){
				hasTriggered = false;
				triggeredEvent = null;
			}
		}
		if (running){
			if(paused){
				// Until the pause has elapsed, update returns here, so no script line runs. Once
				// it has elapsed, the paused line moves on, and the loop below carries on in the
				// same update.
				if(System.currentTimeMillis()-pauseStart > pauseDuration){
					paused = false;
					advance(0);
				}
				else{
					return;
				}
			}
			// Each pass tries every index, but a line runs only when i equals lineIndex. When a
			// command advances lineIndex to i+1, the next iteration runs that line in the same
			// update. A command that does not advance stops the chain here.
			for(int i=0; currentEvent != null && currentEvent.script != null && i<currentEvent.script.length; i++) {
				// The lineIndex > lastLineIndex test keeps a line that did not advance from
				// running again on later updates. It stays stalled until advance is called from
				// elsewhere.
				if (i==lineIndex && lineIndex > lastLineIndex) {
					lastLineIndex = lineIndex;
					if (waitCount > 0) waitCount--;
					if(!inComment){
						if(currentEvent.script[i][0].startsWith("/*")){ 
							inComment = true;
						}
						else {
							runningLine = true;
							runCommand(currentEvent.script[i],0);
							runningLine = false;
							continue;
						}
					}
					else{
						if (currentEvent.script[i][0].startsWith("*/")){
							inComment = false;
						}
					}
					lineIndex++;
				}
			}
			// Only running past the last line marks the event done. Events that loop, or whose id
			// is not positive, stay eligible to run again.
			if(currentEvent != null && currentEvent.script != null && lineIndex > currentEvent.script.length-1){
				CheatForm.debugLog("step vi phạm, chấm dứt kịch bản gốc");
				CheatForm.debugLog("Sự kiện “"+currentEvent.name+" "+currentEvent.id+"” chấp hành chấm dứt");
			    EventRunner ed=this;
		    	if(ed.currentEvent!=null&& ed.currentEvent.loop==false && ed.currentEvent.id >0){
		    		EventRunner.removeEvent(ed.currentEvent.id);
		    		CheatForm.debugLog("Sự kiện “"+ed.currentEvent.name+" "+ed.currentEvent.id+"” tự động gia nhập vào hoàn thành nhóm bề ngoài");
		    	}
				endEvent();
			}
		}
	}
	/**
	 * Returns the first enabled, not-done auto event whose area overlaps r, in array order.
	 */
	private Event findAutoEventInRect(short[] r){
		if(events == null) return null;
		for(int i = 0;i<events.length;i++){
			if(Utils.rectsIntersect(
					events[i].area[0],
					events[i].area[1],
					events[i].area[2],
					events[i].area[3],
					r[0],
					r[1],
					r[2],
					r[3]
			)){
				if(events[i].enabled){
					if(events[i].auto){
						if(!isEventDone(events[i].id))
							return events[i];
					}
				}
			}
		}
		return null;
	}
	/**
	 * The player's phase is set to 0 even when the target is not auto, and in that case nothing
	 * starts.
	 */
	private void triggerEvent(Event target){
		if (active) return;
		SaveManager.profile.setPhase((byte)0);
		if (target.auto){
			startEvent(target);
		}
	}
	
	/**
	 * This does nothing while another event is active. Everything it resets is state belonging to
	 * a single script.
	 */
	public final void startEvent(Event e){
		if (active) return;
		active = true;
		this.currentEvent = e;
		lineIndex = 0;
		lastLineIndex = -1;
		depth = 0;
		choiceResults = null;
		conditionStack = null;
		// A "{" with no earlier condition line runs its block.
		conditionState = true;
		lastResult = 0;
		waitCount = 0;
		waitLimit = 0;
		CheatForm.debugLog("Chấp hành sự kiện : "+e.name + ", đánh số = "+e.id);
		running = true;
	}
	
	/**
	 * This does not mark the event done. It also does not clear depth, conditions or choices,
	 * which startEvent resets instead.
	 */
	private void endEvent(){
		running = false;
		currentEvent = null;
		active = false;
	}
	private void runCommand(String[] command, int key){
		if(key < command.length){
			if(command[key].equals("}")){
				if(conditionStack != null){
					short targetIdx = -1;
					// Scanning from the end and keeping the last hit finds the lowest index for
					// this depth. Truncating there removes this block and everything recorded
					// after it.
					for(int i = conditionStack.length-1;i>0;i-=2){
						if(conditionStack[i-1] == depth){
							targetIdx = (short)(i-1);
						}
					}
					if(targetIdx>0){
						short[] newConditions = new short[targetIdx];
						System.arraycopy(conditionStack, 0, newConditions, 0, newConditions.length);
						conditionStack = newConditions;
						CheatForm.debugLog("Nhảy ra tầng"+depth);
					}
					else if(targetIdx == 0){
						conditionStack = null;
						CheatForm.debugLog("Nhảy ra tầng"+depth);
					}
				}
				clearChoice();
				if(depth>0) depth--;
				advance(APPROVED_ADV);
				return;
			}
			else if(command[key].equals("{")){
				depth++;
				setCondition(conditionState);
				advance(APPROVED_ADV);
				return;
			}
			// Any command inside a suppressed block is skipped but still advances. lastResult
			// stays 0, so conditionState is unchanged.
			if(!conditionsHold()){
				advance(APPROVED_ADV);
				return;
			}
			dispatchCommand(command, key);
		}
		else advance(APPROVED_ADV);
	}
	
	private void dispatchCommand(String[] command, int key){
		CheatForm.debugLog("Trước mặt kịch bản gốc mệnh lệnh : "+command[key]);
		if(command[key].equals("Đã-lựa-chọn")){
			String choice = getChoice();
			if((choice != null)&& choice.equals(command[key+1])){
				// A line can chain several conditions, and the rest of the line only runs after
				// this one passes. APPROVED is set only while no result exists, but REJECTED is
				// always written. So any failing condition in the chain wins, and the line acts as
				// an AND.
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+2);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[key].equals("Đã-phát-sinh")){
			int evtId = Utils.parseInt(command[key+1]);
			if(Utils.contains(SaveManager.finishedEvents,evtId)){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+2);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[key].equals("Ko-phát-sinh")){
			int evtId = Utils.parseInt(command[key+1]);
			if(!Utils.contains(SaveManager.finishedEvents,evtId)){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+2);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[key].equals("Có-đạo-cụ")){
			int classId = Utils.parseInt(command[key+1]);
			if(ItemEffects.countOf(classId)>0){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+2);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Ko-đạo-cụ")){
			int classId = Utils.parseInt(command[key+1]);
			if(ItemEffects.countOf(classId)<=0){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+2);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Số-đạo-cụ")){
			short classId = Utils.parseShort(command[key+1]);
			String sign = command[key+2];
			int threshold = Utils.parseInt(command[key+3]);
			if(sign.equals("GT")||sign.equals(">")){
				if(ItemEffects.countOf(classId)>threshold){
					if(lastResult == 0) lastResult = APPROVED;
					runCommand(command,key+4);
					return;
				}
				else
					lastResult = REJECTED;
			}
			else if(sign.equals("LT") || sign.equals("<")){
				if(ItemEffects.countOf(classId)<threshold){
					if(lastResult == 0) lastResult = APPROVED;
					runCommand(command,key+4);
					return;
				}
				else
					lastResult = REJECTED;
			}
			advance(APPROVED_ADV);
			return;
		}
		else if(command[key].equals("Đoán-thuộc-tính")){
			int unitId = Utils.parseInt(command[key+1]);
			int statId = Utils.parseInt(command[key+2]);
			String sign = command[key+3];
			int value = Utils.parseInt(command[key+4]);
			if(sign.equals("GT")||sign.equals(">")){
				boolean handled = false;
				if(SaveManager.profile.unitId == unitId){
					if(SaveManager.profile.stats[statId] > value){
						if(lastResult == 0) lastResult = APPROVED;
						runCommand(command,key+5);
						handled = true;
					}
					else lastResult = REJECTED;
				}
				if(handled == false)
					advance(APPROVED_ADV);
			}
			else if(sign.equals("LT")||sign.equals("<")){
				boolean handled = false;
				if(SaveManager.profile.unitId == unitId){
					if(SaveManager.profile.stats[statId] < value){
						if(lastResult == 0) lastResult = APPROVED;
						runCommand(command,key+5);
						handled = true;
					}
					else lastResult = REJECTED;
				}
				if(handled == false)
					advance(APPROVED_ADV);
			}
			else advance(APPROVED_ADV);
			return;
		}
		else if(command[key].equals("Có-ko-đầy-máu")){
			boolean conditionMet = (SaveManager.profile.stats[1] >= SaveManager.profile.stats[0]);
			boolean handled = false;
			if(Utils.parseInt(command[key + 1]) == 0) 
				handled = (conditionMet==false);
			else if(Utils.parseInt(command[key + 1]) == 1)
				handled = conditionMet;
			if(handled){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key + 2);
			}
			else lastResult = REJECTED;
			if(handled == false) advance(APPROVED_ADV);
			return;
		}
		else if(command[key].equals("Có-trang-bị")){
			boolean handled = false;
			// The third token picks where to look: 0 checks only the player's weapons, 1 only
			// stored equipment, and 2 checks both.
			if(Utils.parseInt(command[key+2]) == 0 || Utils.parseInt(command[key+2])==2){
				if(Equipment.containsId(SaveManager.profile.weapons, Utils.parseInt(command[key+1])))
					handled = true;
			}
			if((handled == false)&&(Utils.parseInt(command[key+2]) == 1 || Utils.parseInt(command[key+2])==2)){
				if(Equipment.containsId(SaveManager.teamEquips, Utils.parseInt(command[key+1])))
					handled = true;
			}
			if(handled){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+3);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[key].equals("Ko-trang-bị")){
			boolean handled = false;
			if(Utils.parseInt(command[key+2]) == 0 || Utils.parseInt(command[key+2])==2){
				if(Equipment.containsId(SaveManager.profile.weapons, Utils.parseInt(command[key+1])))
					handled = true;
			}
			if((handled == false)&&(Utils.parseInt(command[key+2]) == 1 || Utils.parseInt(command[key+2])==2)){
				if(Equipment.containsId(SaveManager.teamEquips, Utils.parseInt(command[key+1])))
					handled = true;
			}
			if(handled==false){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+3);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[key].equals("Tiền")){
			String sign = command[key+1];
			int value = Utils.parseInt(command[key+2]);
			if(sign.equals("GT")||sign.equals(">")){
				if(SaveManager.teamMoney > value){
					if(lastResult == 0) lastResult = APPROVED;
					runCommand(command,key+3);
					return;
				}
				else{
					lastResult = REJECTED;
				}
			}
			else if(sign.equals("LT")||sign.equals("<")){
				if(SaveManager.teamMoney < value){
					if(lastResult == 0) lastResult = APPROVED;
					runCommand(command,key+3);
					return;
				}
				else{
					lastResult = REJECTED;
				}
			}
			advance(APPROVED_ADV);
			return;
		}		
		else if(command[key].equals("Đã-gửi-đi")){
			if(Utils.contains(Sms.smsStates,Utils.parseInt(command[key+1]))){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+2);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Ko-gửi-đi")){
			if(!Utils.contains(Sms.smsStates,Utils.parseInt(command[key+1]))){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+2);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Giai-đoạn")){
			if(SaveManager.phase==Utils.parseByte(command[key+1])){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+2);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Trạng-thái-cơ-quan")){
			short ceId = GameData.indexOfShort(Mechanism.numbers,Utils.parseShort(command[key+1]));
			// A mechanism number that is not listed rejects the line.
			if(ceId < 0){
				lastResult = REJECTED;
				advance(0);
				return;
			}
			if(SaveManager.mechStates[ceId] == Utils.parseByte(command[key+2])){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+3);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[key].equals("Đoán-chế-độ")){
			byte mode = Utils.parseByte(command[key+1]);
			// A third token of 1 needs the mode on; any other value needs it off.
			boolean inequality = (Utils.parseByte(command[key+2])==1 ? true : false);
			// Only modes 0 to 2 are tested. Any higher mode rejects the line.
			if(mode>=3){
				lastResult = REJECTED;
				advance(APPROVED_ADV);
				System.out.println("Không tồn tại hình thức loại hình, sai lầm con ngựa: "+mode);
				return;
			}
			if(SaveManager.isModeAvailable(mode)==inequality){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+3);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Có-tin-nhắn")){
			if(GameData.hasMessage){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+1);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Ko-tin-nhắn")){
			if(!GameData.hasMessage){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+1);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Có-địch")){
			if(Enemy.anyActive()){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+1);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Ko-địch")){
			if(!Enemy.anyActive()){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+1);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Đối-thoại")){
			// Returns without advancing, so the script waits on this line.
			String msg = command[key+1];
			ChatDialog.show((byte)0,new String[]{msg});
			return;
		}
		else if(command[key].equals("Tâm-lý")){
			String msg = command[key+1];
			ChatDialog.show((byte)1,new String[]{msg});
			return;
		}
		else if(command[key].equals("Xóa-nhân-vật")){
			GameScreen.removeUnit(Utils.parseShort(command[key+1]));
			advance(0);
			return;
		}
		else if(command[key].equals("Khôi-phục-nhân-vật")){
			short unitID = Utils.parseShort(command[key+1]);
			SaveManager.deletedRoleIds = Utils.removeValue(SaveManager.deletedRoleIds, unitID);
			advance(0);
			return;
		}
		else if(command[key].equals("Cập-nhật-giai-đoạn")){
			SaveManager.phase=Utils.parseByte(command[key+1]);
		}
		else if(command[key].equals("Xóa-sự-kiện")){
			EventRunner.removeEvent(Utils.parseInt(command[key+1]));
		}
		else if(command[key].equals("Khôi-phục-sự-kiện")){
			int eventID = Utils.parseInt(command[key+1]);
			if(eventID>0){
				if(Utils.contains(SaveManager.finishedEvents, eventID)){
					SaveManager.finishedEvents = Utils.removeValue(SaveManager.finishedEvents, eventID);
					CheatForm.debugLog("Khôi phục sự kiện: "+eventID);
				}
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Nhận-đạo-cụ")){
			int classID = Utils.parseInt(command[key+1]);
			String newitemname = GameData.itemNames[GameData.indexOfShort(GameData.itemIds, classID)];
			int amount = 1;
			
			// With no amount token, the amount is 1.
			if(key+2<=command.length-1){
				amount = Utils.parseInt(command[key+2]);
			}

			ItemEffects.addItem(classID, amount);
			
			GameCanvas.instance.gameScreen.sceneScreen.addMessage((newitemname+" +"+amount),0);
		}
		else if(command[key].equals("Xóa-đạo-cụ")){
			int amount = 1;
			if(key+2<=command.length-1){
				amount = Utils.parseInt(command[key+2]);
			}
			ItemEffects.takeItem(Utils.parseInt(command[key+1]), amount);
			advance(0);
			return;
		}
		else if(command[key].equals("Nhận-trang-bị")){
			int equipId = Utils.parseInt(command[key+1]);
			String equipName = Equipment.getName(equipId);
			Equipment.appendTo(Equipment.createById(equipId));
			
			GameCanvas.instance.gameScreen.sceneScreen.addMessage(("Đạt được "+
					equipName),0);
		}
		else if(command[key].equals("Nhắc-nhở")){
			MessageBox.show(command[key+1]);
			return;
		}
		else if(command[key].equals("Tin-tức")){
			MessageBox.show(command[key+1]);
			return;
		}
		else if(command[key].equals("Hỏi-thăm")){
			MessageBox.showConfirm(command[key+1], (byte)1);
			return;
		}
		else if(command[key].equals("Hỏi-thăm-xác-định")||
				command[key].equals("Hỏi-thăm-phản-hồi")) {
			String result = getChoice();
			// The stored reply is compared with the command word itself. The reply must be
			// recorded as exactly that string for the test to pass.
			if(result != null && result.equals(command[key])){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+1);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[key].equals("Đổi-cảnh")){
			short[] areaID = null;
			for(int i=key+1;i<command.length;i++){
				areaID = Utils.append(areaID, Utils.parseShort(command[i]));
			}
			GameCanvas.instance.gameScreen.sceneScreen.changeScene(areaID);
			endEvent();
			return;
		}
		
		else if(command[key].equals("Teleport")){
			short unitID = Utils.parseShort(command[key+1]);
			Fighter unit = GameScreen.findUnitById(unitID);
			if(unit != null){
				unit.setPosition(Utils.parseInt(command[key+2]), Utils.parseInt(command[key+3]));
				unit.setDirection(Utils.parseInt(command[key+4]));
				if(unitID==SaveManager.profile.unitId){
					GameCanvas.instance.gameScreen.sceneScreen.centerView(unit.posX, unit.posY);
				}
			}
			else{
				System.out.println("Thuấn di đối tượng không tồn tại!");
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Đi-lại")){
			Fighter unit = GameScreen.findUnitById(Utils.parseInt(command[key+1]));
			if(unit != null){
				// The token count, including the command word, picks the form. Five or six tokens
				// mean walkTo, and the sixth sets stepSize. Seven or eight tokens mean moveAlong,
				// and the eighth sets stepSize. Any other count moves nothing but still goes
				// through advance(1).
				if(command.length-key==5 || command.length-key==6){
					unit.moveStep(Utils.parseInt(command[key+2]), Utils.parseInt(command[key+3]), Utils.parseByte(command[key+4]));
					if(command.length-key>=6){
						unit.stepSize = (Utils.parseByte(command[key+5]));
					}
				}
				else if(command.length-key==7 || command.length-key==8){
					unit.setMoveTarget(Utils.parseInt(command[key+2]), Utils.parseInt(command[key+3]), Utils.parseInt(command[key+4]), Utils.parseInt(command[key+5]), (byte)0, Utils.parseByte(command[key+6]));
					if(command.length-key>=8){
						unit.stepSize = (Utils.parseByte(command[key+7]));
					}
				}
			}
			else{
				System.out.println("Phải đi động nhân không tồn tại!");
				advance(2);
				return;
			}
			advance(1);
			return;
		}
		else if(command[key].equals("Chuyển-hướng")){
			Fighter unit = GameScreen.findUnitById(Utils.parseShort(command[key+1]));
			if(unit != null){
				unit.setDirection(Utils.parseByte(command[key+2]));
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Lựa-chọn")){
			String[] replys = new String[command.length-(key+1)];
			for(int i=key + 1;i<command.length;i++){
				replys[i - (key+1)] = command[i];
			}
			ChatDialog.show((byte)2,replys);
			return;
		}
		else if(command[key].equals("Hết-kịch-bản")){
			// Ending this way skips the end-of-script check in update. The event is not recorded
			// as done.
			endEvent();
			return;
		}
		else if(command[key].equals("Kết-thúc")){
			return;
		}
		else if(command[key].equals("Rung")){
			SceneScreen.startShake(SceneScreen.SHAKE_X, (byte)-1, null);
		}
		else if(command[key].equals("Ngừng-rung")){
			SceneScreen.stopShake();
		}
		else if(command[key].equals("Gia-nhập")){
			Fighter addUnit = GameScreen.findUnitById(Utils.parseInt(command[key+1]));
			if(addUnit == null || addUnit.team != Fighter.TEAM_SUMMON){
				if(addUnit == null){
					System.out.println("Chỉ định gia nhập đội ngũ nhân không tồn tại!");
				}
				else{
					System.out.println("Chỉ định gia nhập đội ngũ nhân không phải NPC!");
				}
				advance(0);
				return;
			}
			addUnit.setMoveTarget(Utils.parseInt(command[key + 2]), SaveManager.profile.posX,
					SaveManager.profile.posY, -1, (byte)1, 1);
			return;
		}
		else if(command[key].equals("Rời-đi")){
			int removedId = Utils.parseInt(command[key + 1]);
			Fighter removedUnit = null;
			for(int i = 0;SaveManager.teamRoles != null && i<SaveManager.teamRoles.length;i++){
				if(removedId == SaveManager.teamRoles[i].unitId){
					removedUnit = SaveManager.teamRoles[i];
					break;
				}
			}
			if(removedUnit != null){
				removedUnit.setPosition(SaveManager.profile.posX, SaveManager.profile.posY);
				removedUnit.setMoveTarget(Utils.parseInt(command[key + 2]), Utils.parseInt(command[key + 3]),
						Utils.parseInt(command[key+4]), Utils.parseInt(command[key+5]),
						(byte)2, 1);
			}
			else{
				System.out.println("Chỉ định rời đi đội ngũ nhân không tồn tại!");
				advance(0);
			}
			return;
		}
		else if(command[key].equals("Đổi-thuộc-tính")){
			int unitId=Utils.parseShort(command[key+1]);
			if(unitId == SaveManager.profile.unitId){
				int statIdx = Utils.parseInt(command[key + 2]);
				if(statIdx < SaveManager.profile.stats.length){
					int value = Utils.parseInt(command[key + 3]);
					SaveManager.profile.stats[statIdx]+=value;
				}
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Xóa-nhân-vật")){
			BattleRole removedUnit = (BattleRole)GameScreen.findUnitById(Utils.parseInt(command[key + 1]));
			if(removedUnit != null)
				BattleRole.unregister(removedUnit);
			else
				System.out.println("Muốn dời trừ nhân không tồn tại!");
		}
		else if(command[key].equals("Play-action")){
			Fighter unit = GameScreen.findUnitById(Utils.parseInt(command[key+1]));
			if(unit != null){
				unit.pushAction(Utils.parseInt(command[key+2]), Utils.parseInt(command[key+3]), Utils.parseInt(command[key+4]), true);
			}
			else{
				System.out.println("Chỉ định truyền phát tin động tác nhân không tồn tại!");
				advance(2);
				return;
			}
			advance(1);
			return;
		}
		else if(command[key].equals("Nghỉ-ngơi")){
			SaveManager.profile.resetStats();
			Fader.show(command[key + 1], Utils.parseInt(command[key + 2]));
			return;
		}
		else if(command[key].equals("Đọc-dữ-liệu")){
			if(GameData.indexOfShort(SceneScreen.roleIds, Utils.parseInt(command[key+1]))>=0){
				BattleRole newCopy = new BattleRole(Utils.parseInt(command[key+1]),Utils.parseInt(command[key+2]),
						Utils.parseInt(command[key+3]),Utils.parseInt(command[key+4]));
				newCopy.autoPlay = (Utils.parseInt(command[key+5])==1);
				BattleRole.register(newCopy);
			}
			else{
				System.out.println("Bền bỉ số liệu trung không tìm được muốn ghi vào nhân ID");		
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Lưu-dữ-liệu")){
			SaveManager.showSaveMenu(true);
		}
		else if(command[key].equals("Đổi-tiền")){
			SaveManager.teamMoney+=Utils.parseInt(command[key+1]);
			// Money never goes below zero, however large the deduction is.
			if(SaveManager.teamMoney<0){
				SaveManager.teamMoney=0;
			}
			
			advance(0);
			return;
		}
		
		else if(command[key].equals("Pan")){
			int unitId = Utils.parseInt(command[key+1]);
			Fighter unit = GameScreen.findUnitById(unitId);
			if(unit != null){
				byte lanId=Utils.parseByte(command[key+2]);
				short xx=Utils.parseShort(command[key+3]);
				// Direction 0 adds to y, 1 subtracts from y, 2 subtracts from x, and 3 adds to x.
				// Any other value moves nothing.
				if(lanId==0){
					Fighter.moveActor(unit, 0, xx, false);
				}
				else if(lanId==1){
					Fighter.moveActor(unit, 0, -xx, false);
				}
				else if(lanId==2){
					Fighter.moveActor(unit, -xx, 0, false);
				}
				else if(lanId==3){
					Fighter.moveActor(unit, xx, 0, false);
				}
			}
			else{
				System.out.println("Đều dời đối tượng không tồn tại!");
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Liên-tục")){
			// The current line moves on first, then both counters are set. waitCount drops by one
			// at each following executed line, before that line runs. With 3, the next two lines
			// that use advance(1) go straight on, and the third one waits.
			advance(0);
			waitCount = Utils.parseShort(command[key + 1]);
			waitLimit = waitCount;
			return;
		}
		else if(command[key].equals("Gia-nhập-nhiệm-vụ")){
			for(int i=key+1;i<command.length;i++){
				Task.setReady(Utils.parseShort(command[i]));
			}
			GameCanvas.instance.gameScreen.sceneScreen.addMessage("Có nhiệm vụ gia nhập!", 0);
		}
		else if(command[key].equals("Xóa-nhiệm-vụ")){
			Task.complete(Utils.parseShort(command[key+1]));
			return;
		}
		else if(command[key].equals("Đổi-focus")){
			byte typeFlag=Utils.parseByte(command[key+1]);
			if(typeFlag==0){
				short speed=(short) SaveManager.profile.stepSize;
				if(command.length-key>=5){
					speed=Utils.parseShort(command[key+4]);
				}
				SceneScreen.focusOn(Utils.parseInt(command[key + 2]), Utils.parseInt(command[key + 3]), speed, true);
				return;
			}
			else if(typeFlag==1){
				Fighter unit=GameScreen.findUnitById(Utils.parseInt(command[key + 2]));
				if(unit!=null){
					short speed=(short) SaveManager.profile.stepSize;
					if(command.length-key>=4){
						speed=Utils.parseShort(command[key+3]);
					}
					SceneScreen.focusOnFighter(unit,speed,true);
					return;
				}
				else{
					System.out.println("Tiêu điểm đối tượng không tồn tại");
				}
			}
			else{
				System.out.println("Tiêu điểm khống chế loại hình sai lầm");
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Khôi-phục-focus")){
			SceneScreen.resetFocus(true);
			return;
		}
		else if(command[key].equals("Tạm-dừng")){
			// The duration is in milliseconds and fits in a short, so it is at most 32767. A value
			// of 0 or less does not pause.
			pauseDuration = Utils.parseShort(command[key + 1]);
			if(pauseDuration > 0){
				pauseStart = System.currentTimeMillis();
				paused = true;
				return;
			}	
			advance(0);
			return;
		}
		else if(command[key].equals("Load-địch")){
			Enemy.addEnemy(new Enemy(Utils.parseInt(command[key + 1]), Utils.parseInt(command[key + 2]), Utils.parseInt(command[key + 3]), Utils.parseInt(command[key + 4]), 0));
			advance(0);
			return;
		}
		else if(command[key].equals("Event-tự-động")){
			if(autoEvents == null){
				System.out.println("Tự động sự kiện số liệu vi không!");
				advance(0);
				return;
			}
			// Runs the auto event with the given id in place of this one, as "Gọi-sự-kiện" does.
			for(int i = 0; i < autoEvents.length; i++){
				if(autoEvents[i].id == Utils.parseShort(command[key+1])){
					endEvent();
					startEvent(autoEvents[i]);
					return;
				}
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Play-anim")){
			SceneScreen.addEffect(command[key + 1], Utils.parseInt(command[key + 2]), Utils.parseInt(command[key + 3]), Utils.parseByte(command[key + 4]), Utils.parseByte(command[key + 5]));
			advance(1);
			return;
		}
		else if(command[key].equals("Màn-hình-đen")){
			Fader.show(command[key + 1], Utils.parseInt(command[key + 2]));
			return;
		}
		else if(command[key].equals("Play-âm-thanh")){
			GameCanvas.playJingle(command[key + 1], Utils.parseInt(command[key + 2]));
		}
		else if(command[key].equals("Nhạc-nền")){
			GameCanvas.playSound(command[key + 1]);
		}
		else if(command[key].equals("Khôi-phục-nhạc-nền")||command[key].equals("Khôi-phục-nhạc")){
			GameCanvas.resumeMusic();
		}
		else if(command[key].equals("Gửi")){
			BaseScreen.openSystemScreen(Utils.parseByte(command[key + 1]));
			return;
		}
		else if(command[key].equals("Đổi-action")){
			Fighter unit = GameScreen.findUnitById(Utils.parseInt(command[key+1]));
			if(unit != null){
				unit.nextAction(Utils.parseShort(command[key+2]));
			}
			else{
				System.out.println("Đổi động tác nhân vật không tồn tại!");
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Mở-giao-diện")){
			BaseScreen.setScreen(Utils.parseByte(command[key + 1]));
		}
		else if(command[key].equals("Đóng-giao-diện")){
			BaseScreen.leaveScreen();
		}
		else if(command[key].equals("Cập-nhật-cửa-hàng")){
			ShopScreen.setStock(Utils.parseByte(command[key + 1]),Utils.parseByte(command[key + 2]),
					Utils.parseByte(command[key + 3]));
		}
		else if(command[key].equals("Đổi-tên")){
			short nameOwnerId = Utils.parseShort(command[key + 1]);
			String nameStr = command[key + 2];
			Fighter nameOwner = GameScreen.findUnitById(nameOwnerId);
			if(nameOwner != null){
				// renamedIds and customNames are parallel arrays and must stay index-aligned.
				// Renaming back to the name in SceneScreen.roleNames removes the pair from both.
				if(Utils.contains(SaveManager.cnIds,nameOwnerId)){
					for(int i = 0;i<SaveManager.cnIds.length;i++){
						if(SaveManager.cnIds[i] == nameOwnerId){
							short classId = GameData.indexOfShort(SceneScreen.roleIds,nameOwnerId);
							if(SceneScreen.roleNames[classId].equals(nameStr)){
								SaveManager.cnIds = Utils.removeAt(SaveManager.cnIds, i);
								SaveManager.cnNames = Utils.removeAt(SaveManager.cnNames,i);
							}
							else{
								SaveManager.cnNames[i] = command[key + 2];
							}
							break;
						}
					}
				}
				else{
					SaveManager.cnIds = Utils.append(SaveManager.cnIds, Utils.parseShort(command[key + 1]));
					SaveManager.cnNames = Utils.append(SaveManager.cnNames,command[key + 2]);
				}
				System.out.println("Đổi tên vài tổ trưởng độ: "+SaveManager.cnIds.length);
			}
			else{
				System.out.println("Không tìm được đổi tên mục tiêu nhân vật!");
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Vào-chiến-đấu")){
			GameScreen.saveNeeded = true;
			System.out.println("Tiến vào kịch bản gốc chiến đấu! Tạm dừng chấp hành kịch bản gốc.");
			return;
		}
		else if(command[key].equals("Biểu-lộ")){
			int unitId = Utils.parseInt(command[key+1]);
			Fighter unit = GameScreen.findUnitById(unitId);
			if(unit != null){
				int imageId = Utils.parseInt(command[key+2]);
				SceneScreen.addEmotion(unit,imageId);
			}
			else{
				System.out.println("Phóng thích biểu lộ nhân không tồn tại!");
				advance(2);
				return;
			}
			advance(1);
			return;
		}
		else if(command[key].equals("Người-biến-quái")){
			short humanId = Utils.parseShort(command[key+1]);
			short monsterId = Utils.parseShort(command[key+2]);
			Fighter human = GameScreen.findUnitById(humanId);
			if(human != null){
				human.visible=false;
				Enemy.addEnemy(new Enemy(monsterId, human.posX, human.posY, human.state, 0));
				BattleRole.unregister((BattleRole)human);
			}
			else{
				System.out.println("Chỉ định biến quái nhân không tồn tại!");
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Chế-độ-tấn-công")){
			byte aid=Utils.parseByte(command[key + 1]);
			Formation.start(aid);
			System.out.println("Tiến vào tiến công hình thức!");
			advance(0);
			return;
		}
		else if(command[key].equals("Giữ-màn-hình-đen")){
			String msg = null;
			if(command.length-key==2){
				msg = command[key+1];
			}
			Fader.hold(msg);
			return;
		}
		else if(command[key].equals("Hết-màn-hình-đen")){
			Fader.hide();
			return;
		}
		else if(command[key].equals("Đổi-màn-hình-đen")){
			Fader.setText(command[key+1]);
		}
		else if(command[key].equals("Tất-bại-chiến-đấu")){
			GameScreen.scriptedDeath = true;
			if(command.length > key+2){
				GameScreen.defeatType = Utils.parseByte(command[key+1]);
				GameScreen.defeatStart = System.currentTimeMillis();
				GameScreen.defeatDuration = Utils.parseShort(command[key+2]);
			}
			System.out.println("Tiến vào tất bại chiến đấu! Tạm dừng chấp hành kịch bản gốc.");
			return;
		}
		else if(command[key].equals("Mở-ra-phim")){
			FadeOverlay.start();
			return;
		}
		else if(command[key].equals("Đóng-phim")){
			FadeOverlay.close();
			return;
		}
		else if(command[key].equals("Đặc-tả")){
			Fader.describe(command[key+1], command[key+2]);
			return;
		}
		else if(command[key].equals("Nhắc-ấn-phím")){
			int[] keys = null;
			for(int i=key+4;i<command.length;i++){
				keys = Utils.append(keys, Utils.parseInt(command[i]));
			}
			SceneScreen.startCapture(command[key+1], Utils.parseInt(command[key+2]), Utils.parseInt(command[key+3]), keys);
			return;
		}
		else if(command[key].equals("Mở-thuộc-tính")){
			SaveManager.roleInfoUiOpen = true;
		}
		else if(command[key].equals("Mở-vũ-khí")){
			SaveManager.weaponUiOpen = true;
		}
		else if(command[key].equals("Mở-địa-đồ")){
			SaveManager.mapUiOpen = true;
		}
		else if(command[key].equals("Mở-hệ-thống")){
			SaveManager.sysUiOpen = true;
		}
		else if(command[key].equals("Mở-mau-lẹ")){
			SaveManager.shortCutUiOpen = true;
		}
		else if(command[key].equals("Mở-điều-tra")){
			SaveManager.findUiOpen = true;
		}
		else if(command[key].equals("Đóng-tất-cả")||command[key].equals("Tất-cả-đóng")){
			SaveManager.setUiFlags(false);
		}
		else if(command[key].equals("Tất-cả-mở")||command[key].equals("Mở-tất-cả")){
			SaveManager.setUiFlags(true);
		}
		else if(command[key].equals("Ấn-phím")){
			GameCanvas.instance.gameScreen.pressKey(Utils.parseInt(command[key+1]));
		}
		else if(command[key].equals("Thao-tác-cơ-quan")){
			Mechanism.setStateById(Utils.parseInt(command[key+1]), Utils.parseInt(command[key+2]));
		}
		else if(command[key].equals("Mặt-đất-vật-phẩm")){
			short itemClassID=Utils.parseShort(command[key+1]);
			short itemAmount=Utils.parseShort(command[key+2]);
			int positionX=Utils.parseInt(command[key+3]);
			int positionY=Utils.parseInt(command[key+4]);
			short[]slotData=new short[]{
				2,
				itemClassID,
				itemAmount,
			};
			PickupEffect.spawn(slotData, positionX, positionY, false);
		}
		else if(command[key].equals("Hoàn-toàn-khôi-phục")){
			SaveManager.profile.resetStats();
		}
		else if(command[key].equals("Mở-cửa-hàng")){
			BaseScreen.openShopScreen(
					Utils.parseByte(command[key+1]),
					Utils.parseInt(command[key+2]),
					(byte)2
			);
		}
		else if(command[key].equals("Kết-thúc-trò-chơi")){
			// onGameEnd runs only once, but gameOver is set every time.
			if(SaveManager.gameEnded==false){
				SaveManager.gameEnded=true;
				SaveManager.onGameEnd();
			}
			GameCanvas.instance.gameScreen.gameOver=true;
			return;
		}
		else if(command[key].equals("Người-sản-xuất")){
			Credits.show();
			return;
		}
		else if(command[key].equals("Chế-độ-mở")){
			byte mode = Utils.parseByte(command[key+1]);
			if(mode < 3){
				SaveManager.unlockMode(mode);
			}
			else{
				System.out.println("Không tồn tại hình thức loại hình, sai lầm con ngựa: "+mode);
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Hoàn-thành-khiêu-chiến")){
			ChallengeScreen.recordVictory(Utils.parseByte(command[key+1]));
		}
		else if(command[key].equals("Countdown")){
			GameScreen.startCountdown(Utils.parseInt(command[key+1]));
			return;
		}
		else if(command[key].equals("Gọi-sự-kiện")){
			byte lid=-1;
			short evid=Utils.parseShort(command[key+1]);
			if(events!=null){
				for(byte b=0;b<events.length;b++){
					if(events[b].id==evid){
						lid=b;
						break;
					}
				}
			}
			if(lid>=0){
				// startEvent returns early while active, so the current event must end first. The
				// update loop has already passed index 0, so the called event's first line runs on
				// the next update.
				endEvent();
				startEvent(events[lid]);
			}
			else{
				System.out.println("Trước mặt tràng cảnh không tồn tại chỉ định sự kiện!");
				advance(0);
			}
			return;
		}
		// Commands that fall out of the chain end here and move on. This includes condition
		// commands that were rejected without their own advance.
		advance(0);
	}


	/**
	 * Equal to 0, so advance(APPROVED_ADV) behaves exactly like advance(0).
	 */
	public static final int APPROVED_ADV = 0;

	/**
	 * Values of lastResult. A value of 0 means no condition was evaluated on the current line.
	 */
	public static final int APPROVED = 1;

	public static final int REJECTED = 2;
	/**
	 * Flag 0 always moves to the next line. Flag 1 moves on only inside a Liên-tục window. Flag 2
	 * or more counts waitLimit down and moves on when it reaches zero. With no window open,
	 * waitLimit is 0, so flag 2 moves on at once.
	 */
	public final void advance(int flag){
		switch(flag){
		case 0:
			lineIndex++;
			if(waitLimit > 0){
				waitLimit--;
			}
			break;
		// Used right after starting a walk, action, animation or emotion. Outside a Liên-tucc
		// window the line stays put, so the script waits for that command to finish before
		// continuing.
		case 1:
			if(waitCount > 0){
				lineIndex++;
			}
			break;
		default:
			if(flag >= 2){
				if(waitLimit > 0){
					waitLimit--;
				}
				if(waitLimit == 0){
					lineIndex++;
				}
				break;
			}
		}
		// The result of a condition line is folded into conditionState here and cleared, so each
		// line starts with lastResult at 0. Lines that set no result leave conditionState as it
		// was.
		if(lastResult == APPROVED){
			conditionState = true;
		}
		else if(lastResult == REJECTED){
			conditionState = false;
		}
		lastResult = 0;
	}
	public final void loadEvents(short mapIndex){
		String goal= Utils.readText("/bin/s" + mapIndex + "e.txt");
		if(goal==null){
			return;
		}
		Vector buffer=new Vector();
		short len=Utils.readShort(goal, "eventAmount");
		for(short q=0;q<len;q++){
			// Sections are numbered from 1. A section without both markers is skipped.
			String section= Utils.extractSection(goal,"event"+(q+1)+":","event"+(q+1)+"End");
			if(section==null){
				continue;
			}
			short eventID=Utils.readShort(section,"id");
			byte eventType=Utils.readByte(section,"type");
			short[] eventPhases=Utils.readShorts(section,"phase");
			short[] eventPreEvents=Utils.readShorts(section,"preEvent");
			
			// A phase list holding just 0 means no phase limit.
			if(eventPhases!=null && eventPhases.length==1 && eventPhases[0]==0){
				eventPhases=null;
			}
			boolean valid=true;
			// Events are filtered by the phase and done list as they are at load time. A later
			// change to either does not alter the loaded set.
			if(eventPhases!=null && Utils.contains(eventPhases,SaveManager.phase)==false){
				valid=false;
			}
			// A preEvent list holding just 0 means no prerequisites.
			if(eventPreEvents!=null && eventPreEvents.length==1 && eventPreEvents[0]==0){
				eventPreEvents=null;
			}
			if(valid&&eventPreEvents!=null){
				valid=checkRequirements(eventPreEvents);
			}
			if(valid==false){
				continue;
			}
			
			String eventName=Utils.readString(section,"name");
			short[] eventArea=Utils.readShorts(section,"area");
			boolean eventAuto=Utils.readBoolean(section,"auto");
			boolean eventLoop=Utils.readBoolean(section,"loop");
			boolean eventEnable=Utils.readBoolean(section,"enable");
			String[][] eventScript=Utils.parseLines(section,"script:","scriptEnd",null);
			
			// An event with no area is dropped.
			if(eventArea == null)
				continue;
			if(eventPhases!=null&&Utils.contains(eventPhases,SaveManager.phase)==false){
				continue;
			}
			Event e=new Event();
			e.id=eventID;
			e.type=eventType;
			e.name=eventName;
			e.area=eventArea;
			e.auto=eventAuto;
			e.loop=eventLoop;
			e.enabled=eventEnable;
			e.script=eventScript;
			buffer.addElement(e);
		}
		if(buffer.size()>0){
			events=new Event[buffer.size()];
			buffer.copyInto(events);
		}
	}
	public static void loadAutoEvents(){
		// Auto events load only once. A missing file leaves them null, so a later call tries
		// again.
		if(autoEvents != null) return;
		String goal = Utils.readText("/data/autoEvent.txt");
		if(goal == null) return;
		Vector temp = new Vector();
		short count = Utils.readShort(goal, "eventAmount");
		for(int i = 0;i<count;i++){
			String raw = Utils.extractSection(goal, "event"+(i+1)+":", "event"+(i+1)+"End");
			short eventID = Utils.readShort(raw, "id");
			String eventName = Utils.readString(raw, "name");
			boolean eventAuto = true;
			boolean eventEnable = Utils.readBoolean(raw, "enable");
			String[][] eventScript = Utils.parseLines(raw, "script:", "scriptEnd", "=");
			Utils.readShorts(raw, "focus");
			
			// Auto events have no area and never loop.
			Event event = new Event();
			event.id = eventID;
			event.name = eventName;
			event.area = null;
			event.auto = eventAuto;
			event.loop = false;
			event.enabled = eventEnable;
			event.script = eventScript;
			
			temp.addElement(event);
		}
		if(temp.size() > 0){
			autoEvents = new Event[temp.size()];
			temp.copyInto(autoEvents);
		}
	}
	/**
	 * Only positive ids are recorded, and an id already in the list is not added again.
	 */
	public static void removeEvent(int eventID){
		if(eventID>0){
			if(!Utils.contains(SaveManager.finishedEvents, eventID)){
				SaveManager.finishedEvents = Utils.append(SaveManager.finishedEvents, eventID);
				CheatForm.debugLog("Đi trừ sự kiện: "+eventID);
			}
		}
	}
	/**
	 * Starts the loaded event with this id on the current scene's runner, ending the one that
	 * runs, as "Gọi-sự-kiện" does. An id with no loaded event does nothing.
	 */
	public static void trigger(int eventId){
		EventRunner runner = GameCanvas.instance.gameScreen.scriptEngine;
		for(int i = 0; runner != null && runner.events != null && i < runner.events.length; i++){
			if(runner.events[i].id == eventId){
				runner.endEvent();
				runner.startEvent(runner.events[i]);
				return;
			}
		}
	}
	public final boolean isPaused(){
		return paused;
	}
	private static boolean isEventDone(int eventID){
		if(Utils.contains(SaveManager.finishedEvents, eventID)){
			return true;
		}
		return false;
	}
	
	public static boolean checkPhase(byte[] phases){
		if(phases!=null){
			if(Utils.contains(phases,SaveManager.phase)==false){
				return false;
			}
		}
		return true;
	}
	/**
	 * A positive id must already be done, a negative id must not be done, and 0 is ignored. For
	 * example, {3,-5} needs event 3 done and event 5 not done. An empty or null list passes.
	 */
	public static boolean checkRequirements(short[] requirements){
		boolean valid=true;
		for(int i=0;requirements!=null&&i<requirements.length;i++){
			if(requirements[i]>0){
				boolean isCompleted=Utils.contains(SaveManager.finishedEvents, requirements[i]);
				if(!isCompleted){
					valid=false;
					break;
				}
			}
			else if(requirements[i]<0){
				boolean isCompleted=Utils.contains(SaveManager.finishedEvents, Math.abs(requirements[i]));
				if(isCompleted){
					valid=false;
					break;
				}
			}
		}
		return valid;
	}
};
