import java.util.Vector;

public final class EventRunner{
	public EventRunner(){
		// Creating a runner resets the global phase to 1.
		GameData.phase = 1;
	}

	public Event[] events;	
	private Event pendingEvent;
	private Event matchedEvent;
	public Event triggeredEvent;
	private Event currentEvent;
	private boolean running;
	private boolean paused;
	public boolean active;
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
		Debug.debugLog("Gia nhập lựa chọn kết quả"+depth+","+choice);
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
			Debug.debugLog("Dời ra lựa chọn kết quả tầng"+depth);
		}
		else if(targetIdx == 0){
			choiceResults = null;
			Debug.debugLog("Dời ra lựa chọn kết quả tầng"+depth);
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
		short[] visibleRect = GameData.player.getRects(1);
		if(!active && visibleRect != null && GameData.player != null){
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
		visibleRect = GameData.player.getRects(1);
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
							runCommand(currentEvent.script[i],0);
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
				Debug.debugLog("step vi phạm, chấm dứt kịch bản gốc");
				Debug.debugLog("Sự kiện “"+currentEvent.name+" "+currentEvent.id+"” chấp hành chấm dứt");
			    EventRunner ed=this;
		    	if(ed.currentEvent!=null&& ed.currentEvent.loop==false && ed.currentEvent.id >0){
		    		EventRunner.removeEvent(ed.currentEvent.id);
		    		Debug.debugLog("Sự kiện “"+ed.currentEvent.name+" "+ed.currentEvent.id+"” tự động gia nhập vào hoàn thành nhóm bề ngoài");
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
		GameData.player.setPhase((byte)0);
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
		Debug.debugLog("Chấp hành sự kiện : "+e.name + ", đánh số = "+e.id);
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
						Debug.debugLog("Nhảy ra tầng"+depth);
					}
					else if(targetIdx == 0){
						conditionStack = null;
						Debug.debugLog("Nhảy ra tầng"+depth);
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
		Debug.debugLog("Trước mặt kịch bản gốc mệnh lệnh : "+command[key]);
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
			if(Utils.contains(GameData.doneEvents,evtId)){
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
			if(!Utils.contains(GameData.doneEvents,evtId)){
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
			if(Inventory.itemCount(classId)>0){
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
			if(Inventory.itemCount(classId)<=0){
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
				if(Inventory.itemCount(classId)>threshold){
					if(lastResult == 0) lastResult = APPROVED;
					runCommand(command,key+4);
					return;
				}
				else
					lastResult = REJECTED;
			}
			else if(sign.equals("LT") || sign.equals("<")){
				if(Inventory.itemCount(classId)<threshold){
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
				if(((Hero)GameData.player).unitId == unitId){
					if(GameData.player.stats[statId] > value){
						if(lastResult == 0) lastResult = APPROVED;
						runCommand(command,key+5);
						handled = true;
					}
					else lastResult = REJECTED;
				}
				if(handled == false)
					advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[key].equals("Có-ko-đầy-máu")){
			boolean conditionMet = (GameData.player.stats[1] >= GameData.player.stats[0]);
			boolean handled = false;
			if(Utils.parseInt(command[key + 1]) == 0) 
				handled = (conditionMet==false);
			else if(Utils.parseInt(command[key + 1]) == 1)
				handled = conditionMet;
			if(handled){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key + 1);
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
				if(Equipment.contains(GameData.player.weapons, Utils.parseInt(command[key+1])))
					handled = true;
			}
			if((handled == false)&&(Utils.parseInt(command[key+2]) == 1 || Utils.parseInt(command[key+2])==2)){
				if(Equipment.contains(GameData.storedEquipment, Utils.parseInt(command[key+1])))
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
				if(Equipment.contains(GameData.player.weapons, Utils.parseInt(command[key+1])))
					handled = true;
			}
			if((handled == false)&&(Utils.parseInt(command[key+2]) == 1 || Utils.parseInt(command[key+2])==2)){
				if(Equipment.contains(GameData.storedEquipment, Utils.parseInt(command[key+1])))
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
				if(GameData.money > value){
					if(lastResult == 0) lastResult = APPROVED;
					runCommand(command,key+3);
					return;
				}
				else{
					lastResult = REJECTED;
				}
			}
			else if(sign.equals("LT")||sign.equals("<")){
				if(GameData.money < value){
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
			if(GameData.phase==Utils.parseByte(command[key+1])){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+2);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Trạng-thái-cơ-quan")){
			short ceId = Data.indexOfShort(Mechanism.numbers,Utils.parseShort(command[key+1]));
			// A mechanism number that is not listed rejects the line.
			if(ceId < 0){
				lastResult = REJECTED;
				advance(0);
				return;
			}
			if(GameData.mechanismStates[ceId] == Utils.parseByte(command[key+2])){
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
			if(GameData.isModeOn(mode)==inequality){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+3);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Có-tin-nhắn")){
			if(Data.hasMessage){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+1);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Ko-tin-nhắn")){
			if(!Data.hasMessage){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+1);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Có-địch")){
			if(Enemy.hasEnemies()){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,key+1);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[key].equals("Ko-địch")){
			if(!Enemy.hasEnemies()){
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
			Dialog.show((byte)0,new String[]{msg});
			return;
		}
		else if(command[key].equals("Tâm-lý")){
			String msg = command[key+1];
			Dialog.show((byte)1,new String[]{msg});
			return;
		}
		else if(command[key].equals("Xóa-nhân-vật")){
			Scene.removeUnit(Utils.parseShort(command[key+1]));
			return;
		}
		else if(command[key].equals("Khôi-phục-nhân-vật")){
			short unitID = Utils.parseShort(command[key+1]);
			GameData.removedActors = Utils.removeValue(GameData.removedActors, unitID);
			Game.instance.canvas.hud.refresh(0);
			return;
		}
		else if(command[key].equals("Cập-nhật-giai-đoạn")){
			GameData.phase=Utils.parseByte(command[key+1]);
		}
		else if(command[key].equals("Xóa-sự-kiện")){
			EventRunner.removeEvent(Utils.parseInt(command[key+1]));
		}
		else if(command[key].equals("Khôi-phục-sự-kiện")){
			int eventID = Utils.parseInt(command[key+1]);
			if(eventID>0){
				if(Utils.contains(GameData.doneEvents, eventID)){
					GameData.doneEvents = Utils.removeValue(GameData.doneEvents, eventID);
					Scene.eventLog.update(GameData.doneEvents);
					Debug.debugLog("Khôi phục sự kiện: "+eventID);
				}
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Nhận-đạo-cụ")){
			int classID = Utils.parseInt(command[key+1]);
			String newitemname = Data.itemNames[Data.indexOfShort(Data.itemIds, classID)];
			int amount = 1;
			
			// With no amount token, the amount is 1.
			if(key+2<=command.length-1){
				amount = Utils.parseInt(command[key+2]);
			}

			Inventory.applyItem(classID, amount);
			
			Game.instance.canvas.world.showMessage((newitemname+" +"+amount),0);
		}
		else if(command[key].equals("Xóa-đạo-cụ")){
			int amount = 1;
			if(key+2<=command.length-1){
				amount = Utils.parseInt(command[key+2]);
			}
			Inventory.consumeStat(Utils.parseInt(command[key+1]), amount);
			advance(0);
			return;
		}
		else if(command[key].equals("Nhận-trang-bị")){
			int equipId = Utils.parseInt(command[key+1]);
			String equipName = Equipment.getName(equipId);
			Equipment.appendTo(Equipment.createById(equipId));
			
			Game.instance.canvas.world.showMessage(("Đạt được "+
					equipName),0);
		}
		else if(command[key].equals("Nhắc-nhở")){
			Notice.remind(command[key+1]);
			return;
		}
		else if(command[key].equals("Tin-tức")){
			Notice.showNews(command[key+1]);
			return;
		}
		else if(command[key].equals("Hỏi-thăm")){
			Notice.ask(command[key+1], (byte)1);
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
			Game.instance.canvas.world.changeScene(areaID);
			endEvent();
			return;
		}
		
		else if(command[key].equals("Teleport")){
			short unitID = Utils.parseShort(command[key+1]);
			Actor unit = Scene.findUnitById(unitID);
			if(unit != null){
				unit.setPosition(Utils.parseInt(command[key+2]), Utils.parseInt(command[key+3]));
				unit.setFacing(Utils.parseInt(command[key+4]));
				if(unitID==((Hero)GameData.player).unitId){
					Game.instance.canvas.world.centerOn(unit.posX, unit.posY);
				}
			}
			else{
				System.out.println("Thuấn di đối tượng không tồn tại!");
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Đi-lại")){
			Actor unit = Scene.findUnitById(Utils.parseInt(command[key+1]));
			if(unit != null){
				// The token count, including the command word, picks the form. Five or six tokens
				// mean walkTo, and the sixth sets stepSize. Seven or eight tokens mean moveAlong,
				// and the eighth sets stepSize. Any other count moves nothing but still goes
				// through advance(1).
				if(command.length-key==5 || command.length-key==6){
					unit.walkTo(Utils.parseInt(command[key+2]), Utils.parseInt(command[key+3]), Utils.parseByte(command[key+4]));
					if(command.length-key>=6){
						unit.stepSize = (Utils.parseByte(command[key+5]));
					}
				}
				else if(command.length-key==7 || command.length-key==8){
					unit.moveAlong(Utils.parseInt(command[key+2]), Utils.parseInt(command[key+3]), Utils.parseInt(command[key+4]), Utils.parseInt(command[key+5]), (byte)0, Utils.parseByte(command[key+6]));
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
			Actor unit = Scene.findUnitById(Utils.parseShort(command[key+1]));
			if(unit != null){
				unit.setFacing(Utils.parseByte(command[key+2]));
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Lựa-chọn")){
			String[] replys = new String[command.length-(key+1)];
			for(int i=key + 1;i<command.length;i++){
				replys[i - (key+1)] = command[i];
			}
			Dialog.show((byte)2,replys);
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
			Stage.playEffect(Stage.shakeEffect, (byte)-1, null);
		}
		else if(command[key].equals("Ngừng-rung")){
			Stage.stopEffect();
		}
		else if(command[key].equals("Gia-nhập")){
			Actor addUnit = Scene.findUnitById(Utils.parseInt(command[key+1]));
			if(addUnit == null || addUnit.kind != Actor.TEAM_SUMMON){
				if(addUnit == null){
					System.out.println("Chỉ định gia nhập đội ngũ nhân không tồn tại!");
				}
				else{
					System.out.println("Chỉ định gia nhập đội ngũ nhân không phải NPC!");
				}
				advance(0);
				return;
			}
			addUnit.moveAlong(Utils.parseInt(command[key + 2]), GameData.player.posX,
					GameData.player.posY, -1, (byte)1, 1);
			return;
		}
		else if(command[key].equals("Rời-đi")){
			int removedId = Utils.parseInt(command[key + 1]);
			Actor removedUnit = null;
			for(int i = 0;GameData.team != null && i<GameData.team.length;i++){
				if(removedId == ((Actor)GameData.team[i]).unitId){
					removedUnit = (Actor)GameData.team[i];
					break;
				}
			}
			if(removedUnit != null){
				removedUnit.setPosition(GameData.player.posX, GameData.player.posY);
				removedUnit.moveAlong(Utils.parseInt(command[key + 2]), Utils.parseInt(command[key + 3]),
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
			if(unitId == ((Hero)GameData.player).unitId){
				int statIdx = Utils.parseInt(command[key + 2]);
				if(statIdx < GameData.player.stats.length){
					int value = Utils.parseInt(command[key + 3]);
					GameData.player.stats[statIdx]+=value;
				}
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Xóa-nhân-vật")){
			Npc removedUnit = (Npc)Scene.findUnitById(Utils.parseInt(command[key + 1]));
			if(removedUnit != null)
				Npc.unregister(removedUnit);
			else
				System.out.println("Muốn dời trừ nhân không tồn tại!");
		}
		else if(command[key].equals("Play-action")){
			Actor unit = Scene.findUnitById(Utils.parseInt(command[key+1]));
			if(unit != null){
				unit.playAction(Utils.parseInt(command[key+2]), Utils.parseInt(command[key+3]), Utils.parseInt(command[key+4]), true);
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
			GameData.player.resetStats();
			Fader.show(command[key + 1], Utils.parseInt(command[key + 2]));
			return;
		}
		else if(command[key].equals("Đọc-dữ-liệu")){
			if(Data.indexOfShort(Stage.npcIds, Utils.parseInt(command[key+1]))>=0){
				Npc newCopy = new Npc(Utils.parseInt(command[key+1]),Utils.parseInt(command[key+2]),
						Utils.parseInt(command[key+3]),Utils.parseInt(command[key+4]));
				newCopy.active3 = (Utils.parseInt(command[key+5])==1);
				Npc.register(newCopy);
			}
			else{
				System.out.println("Bền bỉ số liệu trung không tìm được muốn ghi vào nhân ID");		
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Lưu-dữ-liệu")){
			GameData.showSaveMenu(true);
		}
		else if(command[key].equals("Đổi-tiền")){
			GameData.money+=Utils.parseInt(command[key+1]);
			// Money never goes below zero, however large the deduction is.
			if(GameData.money<0){
				GameData.money=0;
			}
			
			advance(0);
			return;
		}
		
		else if(command[key].equals("Pan")){
			int unitId = Utils.parseInt(command[key+1]);
			Actor unit = Scene.findUnitById(unitId);
			if(unit != null){
				byte lanId=Utils.parseByte(command[key+2]);
				short xx=Utils.parseShort(command[key+3]);
				// Direction 0 adds to y, 1 subtracts from y, 2 subtracts from x, and 3 adds to x.
				// Any other value moves nothing.
				if(lanId==0){
					Actor.moveActor(unit, 0, xx, false);
				}
				else if(lanId==1){
					Actor.moveActor(unit, 0, -xx, false);
				}
				else if(lanId==2){
					Actor.moveActor(unit, -xx, 0, false);
				}
				else if(lanId==3){
					Actor.moveActor(unit, xx, 0, false);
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
				Quests.setReady(Utils.parseShort(command[i]));
			}
			Notice.message("Có nhiệm vụ gia nhập!");
		}
		else if(command[key].equals("Xóa-nhiệm-vụ")){
			Quests.complete(Utils.parseShort(command[key+1]));
			return;
		}
		else if(command[key].equals("Đổi-focus")){
			byte typeFlag=Utils.parseByte(command[key+1]);
			if(typeFlag==0){
				short speed=(short) GameData.player.stepSize;
				if(command.length-key>=5){
					speed=Utils.parseShort(command[key+4]);
				}
				Stage.focusOn(Utils.parseInt(command[key + 2]), Utils.parseInt(command[key + 3]), speed, true);
				return;
			}
			else if(typeFlag==1){
				Actor unit=Scene.findUnitById(Utils.parseInt(command[key + 2]));
				if(unit!=null){
					short speed=(short) GameData.player.stepSize;
					if(command.length-key>=4){
						speed=Utils.parseShort(command[key+3]);
					}
					Stage.focusOnActor(unit,speed,true);
					return;
				}
				else{
					System.out.println("Tiêu điểm đối tượng không tồn tại");
				}
			}
			else{
				System.out.println("Tiêu điểm khống chế loại hình sai lầm");
			}
			return;
		}
		else if(command[key].equals("Khôi-phục-focus")){
			Stage.restoreFocus(true);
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
			advance(0);
			return;
		}
		else if(command[key].equals("Play-anim")){
			Stage.playAnim(command[key + 1], Utils.parseInt(command[key + 2]), Utils.parseInt(command[key + 3]), Utils.parseByte(command[key + 4]), Utils.parseByte(command[key + 5]));
			advance(1);
			return;
		}
		else if(command[key].equals("Màn-hình-đen")){
			Fader.show(command[key + 1], Utils.parseInt(command[key + 2]));
			return;
		}
		else if(command[key].equals("Play-âm-thanh")){
			Game.playJingle(command[key + 1], Utils.parseInt(command[key + 2]));
		}
		else if(command[key].equals("Nhạc-nền")){
			Game.playSound(command[key + 1]);
		}
		else if(command[key].equals("Khôi-phục-nhạc-nền")||command[key].equals("Khôi-phục-nhạc")){
			Game.restoreMusic();
		}
		else if(command[key].equals("Gửi")){
			Screens.openSystemScreen(Utils.parseByte(command[key + 1]));
			return;
		}
		else if(command[key].equals("Đổi-action")){
			Actor unit = Scene.findUnitById(Utils.parseInt(command[key+1]));
			if(unit != null){
				unit.setAction(Utils.parseShort(command[key+2]));
			}
			else{
				System.out.println("Đổi động tác nhân vật không tồn tại!");
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Mở-giao-diện")){
			Screens.setScreen(Utils.parseByte(command[key + 1]));
		}
		else if(command[key].equals("Đóng-giao-diện")){
			Screens.leaveScreen();
		}
		else if(command[key].equals("Cập-nhật-cửa-hàng")){
			Shop.setStock(Utils.parseByte(command[key + 1]),Utils.parseByte(command[key + 2]),
					Utils.parseByte(command[key + 3]));
		}
		else if(command[key].equals("Đổi-tên")){
			short nameOwnerId = Utils.parseShort(command[key + 1]);
			String nameStr = command[key + 2];
			Actor nameOwner = Scene.findUnitById(nameOwnerId);
			if(nameOwner != null){
				// renamedIds and customNames are parallel arrays and must stay index-aligned.
				// Renaming back to the name in Stage.npcNames removes the pair from both.
				if(Utils.contains(GameData.renamedIds,nameOwnerId)){
					for(int i = 0;i<GameData.renamedIds.length;i++){
						if(GameData.renamedIds[i] == nameOwnerId){
							short classId = Data.indexOfShort(Stage.npcIds,nameOwnerId);
							if(Stage.npcNames[classId].equals(nameStr)){
								GameData.renamedIds = Utils.removeAt(GameData.renamedIds, i);
								GameData.customNames = Utils.removeAt(GameData.customNames,i);
							}
							else{
								GameData.customNames[i] = command[key + 2];
							}
							break;
						}
					}
				}
				else{
					GameData.renamedIds = Utils.append(GameData.renamedIds, Utils.parseShort(command[key + 1]));
					GameData.customNames = Utils.append(GameData.customNames,command[key + 2]);
				}
				System.out.println("Đổi tên vài tổ trưởng độ: "+GameData.renamedIds.length);
			}
			else{
				System.out.println("Không tìm được đổi tên mục tiêu nhân vật!");
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Vào-chiến-đấu")){
			Scene.inBattle = true;
			System.out.println("Tiến vào kịch bản gốc chiến đấu! Tạm dừng chấp hành kịch bản gốc.");
			return;
		}
		else if(command[key].equals("Biểu-lộ")){
			int unitId = Utils.parseInt(command[key+1]);
			Actor unit = Scene.findUnitById(unitId);
			if(unit != null){
				int imageId = Utils.parseInt(command[key+2]);
				Stage.showEmotion(unit,imageId);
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
			Actor human = Scene.findUnitById(humanId);
			if(human != null){
				human.visible=false;
				Enemy.addEnemy(new Enemy(monsterId, human.posX, human.posY, human.facing, 0));
				Npc.unregister((Npc)human);
			}
			else{
				System.out.println("Chỉ định biến quái nhân không tồn tại!");
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Chế-độ-tấn-công")){
			byte aid=Utils.parseByte(command[key + 1]);
			Attack.start(aid);
			System.out.println("Tiến vào tiến công hình thức!");
			Game.instance.canvas.hud.refresh(0);
			return;
		}
		else if(command[key].equals("Giữ-màn-hinh-đen")){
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
			Scene.defeatBattle = true;
			if(command.length > key+1){
				Scene.defeatType = Utils.parseByte(command[key+1]);
				Scene.defeatStart = System.currentTimeMillis();
				Scene.defeatDuration = Utils.parseShort(command[key+2]);
			}
			System.out.println("Tiến vào tất bại chiến đấu! Tạm dừng chấp hành kịch bản gốc.");
			return;
		}
		else if(command[key].equals("Mở-ra-phim")){
			Movie.open();
			return;
		}
		else if(command[key].equals("Đóng-phim")){
			Movie.close();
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
			Stage.showKeyPrompt(command[key+1], Utils.parseInt(command[key+2]), Utils.parseInt(command[key+3]), keys);
			return;
		}
		else if(command[key].equals("Mở-thuộc-tính")){
			GameData.attributesUnlocked = true;
		}
		else if(command[key].equals("Mở-vũ-khí")){
			GameData.weaponsUnlocked = true;
		}
		else if(command[key].equals("Mở-địa-đồ")){
			GameData.mapUnlocked = true;
		}
		else if(command[key].equals("Mở-hệ-thống")){
			GameData.systemUnlocked = true;
		}
		else if(command[key].equals("Mở-mau-lẹ")){
			GameData.quickUnlocked = true;
		}
		else if(command[key].equals("Mở-điều-tra")){
			GameData.investigateUnlocked = true;
		}
		else if(command[key].equals("Đóng-tất-cả")||command[key].equals("Tất-cả-đóng")){
			GameData.unlockAll(false);
		}
		else if(command[key].equals("Tất-cả-mở")||command[key].equals("Mở-tất-cả")){
			GameData.unlockAll(true);
		}
		else if(command[key].equals("Ấn-phím")){
			Game.instance.canvas.pressKey(Utils.parseInt(command[key+1]));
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
			GroundItem.spawn(slotData, positionX, positionY, false);
		}
		else if(command[key].equals("Hoàn-toàn-khôi-phục")){
			GameData.player.resetStats();
		}
		else if(command[key].equals("Mở-cửa-hàng")){
			Screens.openShopScreen(
					Utils.parseByte(command[key+1]),
					Utils.parseInt(command[key+2]),
					(byte)2
			);
		}
		else if(command[key].equals("Kết-thúc-trò-chơi")){
			// onGameEnd runs only once, but gameOver is set every time.
			if(GameData.gameEnded==false){
				GameData.gameEnded=true;
				GameData.onGameEnd();
			}
			Game.instance.canvas.gameOver=true;
			return;
		}
		else if(command[key].equals("Người-sản-xuất")){
			Credits.show();
			return;
		}
		else if(command[key].equals("Chế-độ-mở")){
			byte mode = Utils.parseByte(command[key+1]);
			if(mode < 3){
				GameData.setMode(mode);
			}
			else{
				System.out.println("Không tồn tại hình thức loại hình, sai lầm con ngựa: "+mode);
			}
			advance(0);
			return;
		}
		else if(command[key].equals("Hoàn-thành-khiêu-chiến")){
			Challenge.recordVictory(Utils.parseByte(command[key+1]));
		}
		else if(command[key].equals("Countdown")){
			Scene.startCountdown(Utils.parseInt(command[key+1]));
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
			if(eventPhases!=null && Utils.contains(eventPhases,GameData.phase)==false){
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
			if(eventPhases!=null&&Utils.contains(eventPhases,GameData.phase)==false){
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
			if(!Utils.contains(GameData.doneEvents, eventID)){
				GameData.doneEvents = Utils.append(GameData.doneEvents, eventID);
				Scene.eventLog.update(GameData.doneEvents);
				Debug.debugLog("Đi trừ sự kiện: "+eventID);
			}
		}
	}
	private static boolean isEventDone(int eventID){
		if(Utils.contains(GameData.doneEvents, eventID)){
			return true;
		}
		return false;
	}
	
	public static boolean checkPhase(byte[] phases){
		if(phases!=null){
			if(Utils.contains(phases,GameData.phase)==false){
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
				boolean isCompleted=Utils.contains(GameData.doneEvents, requirements[i]);
				if(!isCompleted){
					valid=false;
					break;
				}
			}
			else if(requirements[i]<0){
				boolean isCompleted=Utils.contains(GameData.doneEvents, Math.abs(requirements[i]));
				if(isCompleted){
					valid=false;
					break;
				}
			}
		}
		return valid;
	}
};
