/*
 * Runs the scripted events of a scene. loadEvents keeps only the events whose phase and
 * prerequisite lists fit the saved progress. Each call of update checks which events overlap the
 * player's rectangle: it starts a matching auto event and records the first manual one in
 * triggeredEvent. It then executes script lines from lineIndex. Each line is a token array:
 * runCommand handles braces and skipped blocks, dispatchCommand runs the command, and advance
 * moves to the next line. Finished events go into SaveManager.finishedEvents, which in turn gates
 * triggering, loading and the script's own checks.
 */
import java.util.Vector;

public final class EventRunner{
	public EventRunner(){
		// A new game's phase 0 becomes 1 with its first runner; a later scene keeps the story phase.
		if (SaveManager.phase == 0) SaveManager.phase = 1;
	}

	/**
	 * Events of the current scene as filled by loadEvents; it is replaced only when a load keeps
	 * at least one event.
	 */
	public Event[] events;	
	/**
	 * Auto event last matched by update; an event equal to it is not started again while it keeps
	 * matching.
	 */
	private Event pendingEvent;
	private Event matchedEvent;
	/**
	 * First enabled manual event (type 0 or 1, with a script, not finished) that overlapped the
	 * player's rectangle on the last update while no event ran; null when none did.
	 */
	public Event triggeredEvent;
	/**
	 * Event whose script is executing; endEvent sets it to null, which also stops update's line
	 * loop.
	 */
	private Event currentEvent;
	private boolean running;
	private boolean paused;
	/**
	 * Set by startEvent and cleared by endEvent. While it is true, startEvent returns at once, so
	 * switching events needs endEvent first.
	 */
	public boolean active;
	/**
	 * True while update runs a script line: a box or dialogue opened meanwhile is that line's, and
	 * only its closing moves the script on.
	 */
	public boolean runningLine;
	public boolean hasTriggered;
	/**
	 * Result of the last condition line, folded in by advance; the next "{" stores it as the run
	 * flag of the block it opens.
	 */
	private boolean conditionState;
	private boolean inComment;
	/**
	 * Set by Liên-tucs argument and lowered by one before each line runs; while it is above zero,
	 * advance(1) moves on instead of waiting.
	 */
	private short waitCount;
	/**
	 * Copy of the Liên-tục count, lowered by advance(0) and advance(2+); advance(2+) moves the
	 * line only once it reaches zero.
	 */
	private short waitLimit;
	/**
	 * 0 when no check has run on the current line, else APPROVED or REJECTED; advance turns it
	 * into conditionState and resets it.
	 */
	private byte lastResult;
	/**
	 * Index of the next script line to execute; only advance and startEvent change it.
	 */
	private short lineIndex;
	/**
	 * Highest line index already executed, so a line that has not advanced yet does not run again
	 * on the next update.
	 */
	private short lastLineIndex = -1;
	private long pauseStart;
	private short pauseDuration;
	// pairs of (depth, 1 if the block at that depth runs, else 0)
	private short[] conditionStack;
	/**
	 * Current brace nesting; "{" raises it and "}" lowers it, but not below zero.
	 */
	private short depth;
	// pairs of (depth as text, chosen reply)
	private String[] choiceResults;
	
	/**
	 * Events from the shared auto-event file, held for all runners and loaded once by
	 * loadAutoEvents.
	 */
	private static Event[] autoEvents;
	
	/**
	 * Stores a reply under the current depth, replacing any reply already held for that depth,
	 * else appending a new pair. The choice checks read it back through getChoice at the same
	 * depth.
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
	 * Drops the reply pair of the current depth together with every pair after it. The downward
	 * loop keeps the lowest matching index, so the array is cut there; e.g. [1,a,2,b] at depth 1
	 * becomes null. A depth with no pair leaves the array unchanged.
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
	 * Returns the reply stored for the current depth, or null if there is none.
	 */
	private String getChoice(){
		for(int i = 0;choiceResults != null && i<choiceResults.length-1;i+=2){
			if(Utils.parseInt(choiceResults[i]) == depth){
				return choiceResults[i+1];
			}
		}
		return null;
	}
	/**
	 * Sets the run flag of the current depth, updating its pair if present, else appending a new
	 * one; e.g. depth 2 with state false on [1,1] gives [1,1,2,0].
	 */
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
	 * A line may run only if no pair at this depth or shallower holds 0. Pairs deeper than the
	 * current depth are ignored; e.g. [1,1,2,0] blocks lines at depth 2 but not at depth 1.
	 */
	private boolean conditionsHold(){
		for(int i=0;conditionStack != null && i<conditionStack.length-1;i+=2){
			if((conditionStack[i] <= depth)&&(conditionStack[i+1] == 0))
				return false;
		}
		return true;
	}
	/**
	 * Finds events to start, then runs as many script lines as can run without waiting. A line
	 * that returns without advancing stops the chain until advance is called again.
	 */
	public final void update(){
		// Rectangle 1 of the player profile is the area tested against each event's area; without
		// a profile or rectangle the trigger checks are skipped.
		short[] visibleRect = SaveManager.profile != null ? SaveManager.profile.getRects(1) : null;
		if(!active && visibleRect != null && SaveManager.profile != null){
			matchedEvent = findAutoEventInRect(visibleRect);
			// A match is started only when it differs from pendingEvent, so staying inside the
			// same auto event's area does not restart it each update.
			if(matchedEvent != null){
				if(pendingEvent == null){
					pendingEvent = matchedEvent;
					if(pendingEvent.auto && pendingEvent.enabled){
						triggerEvent(pendingEvent);
					}
				}
				else if(pendingEvent != matchedEvent){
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
		// The second pass scans for manual events. It breaks at the first one found and clears the
		// recorded event when none matches.
		visibleRect = SaveManager.profile != null ? SaveManager.profile.getRects(1) : null;
		if(!active&&visibleRect != null){	
			boolean anyFound = false;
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
			// While paused, no line runs until more than pauseDuration milliseconds have passed
			// since Tạm-dừng; advance(0) then moves past that line.
			if(paused){
				if(System.currentTimeMillis()-pauseStart > pauseDuration){
					paused = false;
					advance(0);
				}
				else{
					return;
				}
			}
			// The loop runs line after line within one call. When a command advances lineIndex to
			// i+1, the next pass sees i+1 equal to lineIndex and above lastLineIndex, so it runs
			// at once. A line that does not advance ends the chain for this call.
			for(int i=0; currentEvent != null && currentEvent.script != null && i<currentEvent.script.length; i++) {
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
							// continue skips the lineIndex++ below, because the command decides
							// for itself, through advance, whether the script moves on.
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
			// Reached once lineIndex passes the last line. A non-loop event with a positive id is
			// then marked done, which keeps it out of later trigger checks and loads; a loop event
			// stays eligible.
			if(currentEvent != null && currentEvent.script != null && lineIndex > currentEvent.script.length-1){
				CheatForm.debugLog("step vi phạm, chấm dứt kịch bản gốc");
				CheatForm.debugLog("Sự kiện “"+currentEvent.name+" "+currentEvent.id+"” chấp hành chấm dứt");
		    	if(currentEvent!=null&& currentEvent.loop==false && currentEvent.id >0){
		    		EventRunner.markEventDone(currentEvent.id);
		    		CheatForm.debugLog("Sự kiện “"+currentEvent.name+" "+currentEvent.id+"” tự động gia nhập vào hoàn thành nhóm bề ngoài");
		    	}
				endEvent();
			}
		}
	}
	/**
	 * Returns the first enabled auto event that overlaps rectangle r and is not finished, scanning
	 * in load order; null if there is none or no events are loaded.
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
	 * Does nothing while an event runs. Otherwise it sets the profile phase to 0 and, for an auto
	 * event, starts it.
	 */
	private void triggerEvent(Event target){
		if (active) return;
		SaveManager.profile.setPhase((byte)0);
		if (target.auto){
			startEvent(target);
		}
	}
	
	/**
	 * Resets every piece of per-run state: line position, depth, choices, condition stack, results
	 * and wait counters. conditionState starts true so that a "{" with no check before it opens a
	 * running block.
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
		conditionState = true;
		lastResult = 0;
		waitCount = 0;
		waitLimit = 0;
		CheatForm.debugLog("Chấp hành sự kiện : "+e.name + ", đánh số = "+e.id);
		running = true;
	}
	
	/**
	 * Stops execution without touching lineIndex or the stacks; startEvent resets those on the
	 * next start.
	 */
	private void endEvent(){
		running = false;
		currentEvent = null;
		active = false;
	}
	/**
	 * Tokens from index onward are one line. Braces are handled even inside skipped blocks, so
	 * nesting depth stays right there. When the checks have used up every token, the line just
	 * advances with their result.
	 */
	private void runCommand(String[] command, int index){
		if(index < command.length){
			// Leaving a block drops the condition pair of the closing depth and all later ones,
			// then its replies; e.g. [1,1,2,0] at depth 2 becomes [1,1] and depth drops to 1.
			if(command[index].equals("}")){
				if(conditionStack != null){
					short targetIdx = -1;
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
			else if(command[index].equals("{")){
				// The new depth gets the result of the check on the line before it; with no check
				// since the last advance it keeps the previous state.
				depth++;
				setCondition(conditionState);
				advance(APPROVED_ADV);
				return;
			}
			if(!conditionsHold()){
				advance(APPROVED_ADV);
				return;
			}
			dispatchCommand(command, index);
		}
		else advance(APPROVED_ADV);
	}
	
	/**
	 * Runs the command at command[index]. Checks that pass run the rest of the line from just
	 * after their arguments, so several checks on one line must all pass. Since lastResult is only
	 * set to APPROVED while still 0, a single REJECTED decides the line.
	 */
	private void dispatchCommand(String[] command, int index){
		CheatForm.debugLog("Trước mặt kịch bản gốc mệnh lệnh : "+command[index]);
		// The reply stored for this depth must equal the next token; the reply choice of a
		// Lựa-chọn line is usually tested this way.
		if(command[index].equals("Đã-lựa-chọn")){
			String choice = getChoice();
			if((choice != null)&& choice.equals(command[index+1])){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+2);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[index].equals("Đã-phát-sinh")){
			int evtId = Utils.parseInt(command[index+1]);
			if(Utils.contains(SaveManager.finishedEvents,evtId)){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+2);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[index].equals("Ko-phát-sinh")){
			int evtId = Utils.parseInt(command[index+1]);
			if(!Utils.contains(SaveManager.finishedEvents,evtId)){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+2);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[index].equals("Có-đạo-cụ")){
			// A failed item check does not advance here; it falls through to the final advance(0),
			// which has the same effect as advance(APPROVED_ADV).
			int classId = Utils.parseInt(command[index+1]);
			if(ItemEffects.countOf(classId)>0){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+2);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[index].equals("Ko-đạo-cụ")){
			int classId = Utils.parseInt(command[index+1]);
			if(ItemEffects.countOf(classId)<=0){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+2);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[index].equals("Số-đạo-cụ")){
			short classId = Utils.parseShort(command[index+1]);
			String sign = command[index+2];
			int threshold = Utils.parseInt(command[index+3]);
			// Signs GT and > test a count above the threshold, LT and < a count below it; equality
			// fails both. With any other sign no result is set.
			if(sign.equals("GT")||sign.equals(">")){
				if(ItemEffects.countOf(classId)>threshold){
					if(lastResult == 0) lastResult = APPROVED;
					runCommand(command,index+4);
					return;
				}
				else
					lastResult = REJECTED;
			}
			else if(sign.equals("LT") || sign.equals("<")){
				if(ItemEffects.countOf(classId)<threshold){
					if(lastResult == 0) lastResult = APPROVED;
					runCommand(command,index+4);
					return;
				}
				else
					lastResult = REJECTED;
			}
			advance(APPROVED_ADV);
			return;
		}
		else if(command[index].equals("Đoán-thuộc-tính")){
			int unitId = Utils.parseInt(command[index+1]);
			int statId = Utils.parseInt(command[index+2]);
			String sign = command[index+3];
			int value = Utils.parseInt(command[index+4]);
			if(sign.equals("GT")||sign.equals(">")){
				boolean handled = false;
				// The stat is compared only when the unit id is the player profile's unit; for any
				// other id no result is set and the line just advances.
				if(SaveManager.profile.unitId == unitId){
					if(SaveManager.profile.stats[statId] > value){
						if(lastResult == 0) lastResult = APPROVED;
						runCommand(command,index+5);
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
						runCommand(command,index+5);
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
		else if(command[index].equals("Có-ko-đầy-máu")){
			// Token 0 passes when stats[1] is below stats[0], token 1 when it is at or above it;
			// any other token fails.
			boolean conditionMet = (SaveManager.profile.stats[1] >= SaveManager.profile.stats[0]);
			boolean handled = false;
			if(Utils.parseInt(command[index + 1]) == 0) 
				handled = (conditionMet==false);
			else if(Utils.parseInt(command[index + 1]) == 1)
				handled = conditionMet;
			if(handled){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index + 2);
			}
			else lastResult = REJECTED;
			if(handled == false) advance(APPROVED_ADV);
			return;
		}
		else if(command[index].equals("Có-trang-bị")){
			boolean handled = false;
			// Token 2 selects where to look: 0 checks the profile's weapons, 1 the team equipment,
			// 2 both, stopping at the first hit.
			if(Utils.parseInt(command[index+2]) == 0 || Utils.parseInt(command[index+2])==2){
				if(Equipment.containsId(SaveManager.profile.weapons, Utils.parseInt(command[index+1])))
					handled = true;
			}
			if((handled == false)&&(Utils.parseInt(command[index+2]) == 1 || Utils.parseInt(command[index+2])==2)){
				if(Equipment.containsId(SaveManager.teamEquips, Utils.parseInt(command[index+1])))
					handled = true;
			}
			if(handled){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+3);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[index].equals("Ko-trang-bị")){
			boolean handled = false;
			// Same lookup as Có-trang-bị with the result inverted: the line passes only when the
			// equipment is found in none of the selected places.
			if(Utils.parseInt(command[index+2]) == 0 || Utils.parseInt(command[index+2])==2){
				if(Equipment.containsId(SaveManager.profile.weapons, Utils.parseInt(command[index+1])))
					handled = true;
			}
			if((handled == false)&&(Utils.parseInt(command[index+2]) == 1 || Utils.parseInt(command[index+2])==2)){
				if(Equipment.containsId(SaveManager.teamEquips, Utils.parseInt(command[index+1])))
					handled = true;
			}
			if(handled==false){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+3);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[index].equals("Tiền")){
			String sign = command[index+1];
			int value = Utils.parseInt(command[index+2]);
			if(sign.equals("GT")||sign.equals(">")){
				// Compares team money strictly, so equal money fails both signs; e.g. 100 passes
				// "> 99" but not "> 100".
				if(SaveManager.teamMoney > value){
					if(lastResult == 0) lastResult = APPROVED;
					runCommand(command,index+3);
					return;
				}
				else{
					lastResult = REJECTED;
				}
			}
			else if(sign.equals("LT")||sign.equals("<")){
				if(SaveManager.teamMoney < value){
					if(lastResult == 0) lastResult = APPROVED;
					runCommand(command,index+3);
					return;
				}
				else{
					lastResult = REJECTED;
				}
			}
			advance(APPROVED_ADV);
			return;
		}		
		else if(command[index].equals("Đã-gửi-đi")){
			if(Utils.contains(Sms.smsStates,Utils.parseInt(command[index+1]))){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+2);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[index].equals("Ko-gửi-đi")){
			if(!Utils.contains(Sms.smsStates,Utils.parseInt(command[index+1]))){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+2);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[index].equals("Giai-đoạn")){
			if(SaveManager.phase==Utils.parseByte(command[index+1])){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+2);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[index].equals("Trạng-thái-cơ-quan")){
			// The mechanism number is mapped to its slot in SaveManager.mechStates; an unknown
			// number rejects the line.
			short mechIndex = GameData.indexOfShort(Mechanism.numbers,Utils.parseShort(command[index+1]));
			if(mechIndex < 0){
				lastResult = REJECTED;
				advance(0);
				return;
			}
			if(SaveManager.mechStates[mechIndex] == Utils.parseByte(command[index+2])){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+3);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[index].equals("Đoán-chế-độ")){
			byte mode = Utils.parseByte(command[index+1]);
			boolean expectedAvailable = (Utils.parseByte(command[index+2])==1 ? true : false);
			// Modes 0 to 2 are valid; token 2 equal to 1 expects the mode to be available, any
			// other value expects it unavailable.
			if(mode>=3){
				lastResult = REJECTED;
				advance(APPROVED_ADV);
				System.out.println("Không tồn tại hình thức loại hình, sai lầm con ngựa: "+mode);
				return;
			}
			if(SaveManager.isModeAvailable(mode)==expectedAvailable){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+3);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[index].equals("Có-tin-nhắn")){
			if(GameData.hasMessage){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+1);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[index].equals("Ko-tin-nhắn")){
			if(!GameData.hasMessage){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+1);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[index].equals("Có-địch")){
			if(Enemy.anyActive()){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+1);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[index].equals("Ko-địch")){
			if(!Enemy.anyActive()){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+1);
				return;
			}
			else{
				lastResult = REJECTED;
			}
		}
		else if(command[index].equals("Đối-thoại")){
			String msg = command[index+1];
			ChatDialog.show((byte)0,new String[]{msg});
			return;
		}
		else if(command[index].equals("Tâm-lý")){
			String msg = command[index+1];
			ChatDialog.show((byte)1,new String[]{msg});
			return;
		}
		else if(command[index].equals("Xóa-nhân-vật")){
			GameScreen.removeUnit(Utils.parseShort(command[index+1]));
			advance(0);
			return;
		}
		else if(command[index].equals("Khôi-phục-nhân-vật")){
			short unitID = Utils.parseShort(command[index+1]);
			SaveManager.deletedRoleIds = Utils.removeValue(SaveManager.deletedRoleIds, unitID);
			advance(0);
			return;
		}
		else if(command[index].equals("Cập-nhật-giai-đoạn")){
			SaveManager.phase=Utils.parseByte(command[index+1]);
		}
		else if(command[index].equals("Xóa-sự-kiện")){
			EventRunner.markEventDone(Utils.parseInt(command[index+1]));
		}
		else if(command[index].equals("Khôi-phục-sự-kiện")){
			int eventID = Utils.parseInt(command[index+1]);
			if(eventID>0){
				if(Utils.contains(SaveManager.finishedEvents, eventID)){
					SaveManager.finishedEvents = Utils.removeValue(SaveManager.finishedEvents, eventID);
					CheatForm.debugLog("Khôi phục sự kiện: "+eventID);
				}
			}
			advance(0);
			return;
		}
		else if(command[index].equals("Nhận-đạo-cụ")){
			int classID = Utils.parseInt(command[index+1]);
			String itemName = GameData.itemNames[GameData.indexOfShort(GameData.itemIds, classID)];
			int amount = 1;
			
			// The amount token is optional and defaults to 1; it exists when index+2 is still
			// inside the line.
			if(index+2<=command.length-1){
				amount = Utils.parseInt(command[index+2]);
			}

			ItemEffects.addItem(classID, amount);
			
			GameCanvas.instance.gameScreen.sceneScreen.addMessage((itemName+" +"+amount),0);
		}
		else if(command[index].equals("Xóa-đạo-cụ")){
			int amount = 1;
			if(index+2<=command.length-1){
				amount = Utils.parseInt(command[index+2]);
			}
			ItemEffects.takeItem(Utils.parseInt(command[index+1]), amount);
			advance(0);
			return;
		}
		else if(command[index].equals("Nhận-trang-bị")){
			int equipId = Utils.parseInt(command[index+1]);
			String equipName = Equipment.getName(equipId);
			Equipment.appendTo(Equipment.createById(equipId));
			
			GameCanvas.instance.gameScreen.sceneScreen.addMessage(("Đạt được "+
					equipName),0);
		}
		else if(command[index].equals("Nhắc-nhở")){
			MessageBox.show(command[index+1]);
			return;
		}
		else if(command[index].equals("Tin-tức")){
			MessageBox.show(command[index+1]);
			return;
		}
		else if(command[index].equals("Hỏi-thăm")){
			MessageBox.showConfirm(command[index+1], (byte)1);
			return;
		}
		else if(command[index].equals("Hỏi-thăm-xác-định")||
				command[index].equals("Hỏi-thăm-phản-hồi")) {
			String result = getChoice();
			if(result != null && result.equals(command[index])){
				if(lastResult == 0) lastResult = APPROVED;
				runCommand(command,index+1);
			}
			else{
				lastResult = REJECTED;
				advance(APPROVED_ADV);
			}
			return;
		}
		else if(command[index].equals("Đổi-cảnh")){
			// Every remaining token becomes one short of the scene change; the event ends right
			// away instead of advancing.
			short[] areaID = null;
			for(int i=index+1;i<command.length;i++){
				areaID = Utils.append(areaID, Utils.parseShort(command[i]));
			}
			GameCanvas.instance.gameScreen.sceneScreen.changeScene(areaID);
			endEvent();
			return;
		}
		
		else if(command[index].equals("Teleport")){
			short unitID = Utils.parseShort(command[index+1]);
			Fighter unit = GameScreen.findUnitById(unitID);
			if(unit != null){
				unit.setPosition(Utils.parseInt(command[index+2]), Utils.parseInt(command[index+3]));
				unit.setDirection(Utils.parseInt(command[index+4]));
				// When the moved unit is the player's own, the view is recentred on its new
				// position.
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
		else if(command[index].equals("Đi-lại")){
			Fighter unit = GameScreen.findUnitById(Utils.parseInt(command[index+1]));
			if(unit != null){
				// The number of tokens from the command word picks the form: 5 or 6 call moveStep,
				// 7 or 8 call setMoveTarget, and the last of 6 or 8 sets stepSize. Other counts
				// move nothing but still use advance(1).
				if(command.length-index==5 || command.length-index==6){
					unit.moveStep(Utils.parseInt(command[index+2]), Utils.parseInt(command[index+3]), Utils.parseByte(command[index+4]));
					if(command.length-index>=6){
						unit.stepSize = (Utils.parseByte(command[index+5]));
					}
				}
				else if(command.length-index==7 || command.length-index==8){
					unit.setMoveTarget(Utils.parseInt(command[index+2]), Utils.parseInt(command[index+3]), Utils.parseInt(command[index+4]), Utils.parseInt(command[index+5]), (byte)0, Utils.parseByte(command[index+6]));
					if(command.length-index>=8){
						unit.stepSize = (Utils.parseByte(command[index+7]));
					}
				}
			}
			else{
				System.out.println("Phải đi động nhân không tồn tại!");
				advance(2);
				return;
			}
			// advance(1) leaves the script on this line unless a Liên-tục window is open. A
			// missing unit instead uses advance(2), which moves on unless waitLimit is still above
			// zero afterwards.
			advance(1);
			return;
		}
		else if(command[index].equals("Chuyển-hướng")){
			Fighter unit = GameScreen.findUnitById(Utils.parseShort(command[index+1]));
			if(unit != null){
				unit.setDirection(Utils.parseByte(command[index+2]));
			}
			advance(0);
			return;
		}
		else if(command[index].equals("Lựa-chọn")){
			// All tokens after the command word become the replies passed to the choice dialogue.
			String[] replies = new String[command.length-(index+1)];
			for(int i=index + 1;i<command.length;i++){
				replies[i - (index+1)] = command[i];
			}
			ChatDialog.show((byte)2,replies);
			return;
		}
		else if(command[index].equals("Hết-kịch-bản")){
			endEvent();
			return;
		}
		else if(command[index].equals("Kết-thúc")){
			return;
		}
		else if(command[index].equals("Rung")){
			SceneScreen.startShake(SceneScreen.SHAKE_X, (byte)-1, null);
		}
		else if(command[index].equals("Ngừng-rung")){
			SceneScreen.stopShake();
		}
		else if(command[index].equals("Gia-nhập")){
			// Only an existing unit whose team is TEAM_SUMMON is sent walking to the player's
			// position; any other case skips the line.
			Fighter addUnit = GameScreen.findUnitById(Utils.parseInt(command[index+1]));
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
			addUnit.setMoveTarget(Utils.parseInt(command[index + 2]), SaveManager.profile.posX,
					SaveManager.profile.posY, -1, (byte)1, 1);
			return;
		}
		else if(command[index].equals("Rời-đi")){
			int removedId = Utils.parseInt(command[index + 1]);
			Fighter removedUnit = null;
			// Searches the team roles by unit id; the role found is placed at the player's
			// position and then sent toward the given point.
			for(int i = 0;SaveManager.teamRoles != null && i<SaveManager.teamRoles.length;i++){
				if(removedId == SaveManager.teamRoles[i].unitId){
					removedUnit = SaveManager.teamRoles[i];
					break;
				}
			}
			if(removedUnit != null){
				removedUnit.setPosition(SaveManager.profile.posX, SaveManager.profile.posY);
				removedUnit.setMoveTarget(Utils.parseInt(command[index + 2]), Utils.parseInt(command[index + 3]),
						Utils.parseInt(command[index+4]), Utils.parseInt(command[index+5]),
						(byte)2, 1);
			}
			else{
				System.out.println("Chỉ định rời đi đội ngũ nhân không tồn tại!");
				advance(0);
			}
			return;
		}
		else if(command[index].equals("Đổi-thuộc-tính")){
			int unitId=Utils.parseShort(command[index+1]);
			if(unitId == SaveManager.profile.unitId){
				int statIdx = Utils.parseInt(command[index + 2]);
				// Only an upper bound is checked on the stat index; the value is added, so a
				// negative token lowers the stat.
				if(statIdx < SaveManager.profile.stats.length){
					int value = Utils.parseInt(command[index + 3]);
					SaveManager.profile.stats[statIdx]+=value;
				}
			}
			advance(0);
			return;
		}
		else if(command[index].equals("Xóa-nhân-vật")){
			BattleRole removedUnit = (BattleRole)GameScreen.findUnitById(Utils.parseInt(command[index + 1]));
			if(removedUnit != null)
				BattleRole.unregister(removedUnit);
			else
				System.out.println("Muốn dời trừ nhân không tồn tại!");
		}
		else if(command[index].equals("Play-action")){
			Fighter unit = GameScreen.findUnitById(Utils.parseInt(command[index+1]));
			if(unit != null){
				unit.pushAction(Utils.parseInt(command[index+2]), Utils.parseInt(command[index+3]), Utils.parseInt(command[index+4]), true);
			}
			else{
				System.out.println("Chỉ định truyền phát tin động tác nhân không tồn tại!");
				advance(2);
				return;
			}
			advance(1);
			return;
		}
		else if(command[index].equals("Nghỉ-ngơi")){
			SaveManager.profile.resetStats();
			Fader.show(command[index + 1], Utils.parseInt(command[index + 2]));
			return;
		}
		else if(command[index].equals("Đọc-dữ-liệu")){
			// The role is built only if its id exists in SceneScreen.roleIds; token 5 equal to 1
			// turns on autoPlay.
			if(GameData.indexOfShort(SceneScreen.roleIds, Utils.parseInt(command[index+1]))>=0){
				BattleRole role = new BattleRole(Utils.parseInt(command[index+1]),Utils.parseInt(command[index+2]),
						Utils.parseInt(command[index+3]),Utils.parseInt(command[index+4]));
				role.autoPlay = (Utils.parseInt(command[index+5])==1);
				BattleRole.register(role);
			}
			else{
				System.out.println("Bền bỉ số liệu trung không tìm được muốn ghi vào nhân ID");		
			}
			advance(0);
			return;
		}
		else if(command[index].equals("Lưu-dữ-liệu")){
			SaveManager.showSaveMenu(true);
		}
		else if(command[index].equals("Đổi-tiền")){
			// Adds a signed amount and clamps at zero; e.g. 30 with -50 gives -20, stored as 0.
			SaveManager.teamMoney+=Utils.parseInt(command[index+1]);
			if(SaveManager.teamMoney<0){
				SaveManager.teamMoney=0;
			}
			
			advance(0);
			return;
		}
		
		else if(command[index].equals("Pan")){
			int unitId = Utils.parseInt(command[index+1]);
			Fighter unit = GameScreen.findUnitById(unitId);
			if(unit != null){
				byte direction=Utils.parseByte(command[index+2]);
				short distance=Utils.parseShort(command[index+3]);
				// Direction 0 moves by +distance on y, 1 by -distance on y, 2 by -distance on x, 3
				// by +distance on x; other values move nothing.
				if(direction==0){
					Fighter.moveActor(unit, 0, distance, false);
				}
				else if(direction==1){
					Fighter.moveActor(unit, 0, -distance, false);
				}
				else if(direction==2){
					Fighter.moveActor(unit, -distance, 0, false);
				}
				else if(direction==3){
					Fighter.moveActor(unit, distance, 0, false);
				}
			}
			else{
				System.out.println("Đều dời đối tượng không tồn tại!");
			}
			advance(0);
			return;
		}
		else if(command[index].equals("Liên-tục")){
			// advance(0) runs before the new count is set, so it lowers only the old waitLimit.
			// Because waitCount drops before each line runs, a count of 2 lets the next waiting
			// line continue while the one after it blocks.
			advance(0);
			waitCount = Utils.parseShort(command[index + 1]);
			waitLimit = waitCount;
			return;
		}
		else if(command[index].equals("Gia-nhập-nhiệm-vụ")){
			for(int i=index+1;i<command.length;i++){
				Task.setReady(Utils.parseShort(command[i]));
			}
			GameCanvas.instance.gameScreen.sceneScreen.addMessage("Có nhiệm vụ gia nhập!", 0);
		}
		else if(command[index].equals("Xóa-nhiệm-vụ")){
			Task.complete(Utils.parseShort(command[index+1]));
			return;
		}
		else if(command[index].equals("Đổi-focus")){
			byte typeFlag=Utils.parseByte(command[index+1]);
			if(typeFlag==0){
				// The focus speed defaults to the profile's stepSize unless an extra token gives
				// it; a missing unit or unknown type skips the line.
				short speed=SaveManager.profile.stepSize;
				if(command.length-index>=5){
					speed=Utils.parseShort(command[index+4]);
				}
				SceneScreen.focusOn(Utils.parseInt(command[index + 2]), Utils.parseInt(command[index + 3]), speed, true);
				return;
			}
			else if(typeFlag==1){
				Fighter unit=GameScreen.findUnitById(Utils.parseInt(command[index + 2]));
				if(unit!=null){
					short speed=SaveManager.profile.stepSize;
					if(command.length-index>=4){
						speed=Utils.parseShort(command[index+3]);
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
		else if(command[index].equals("Khôi-phục-focus")){
			SceneScreen.resetFocus(true);
			return;
		}
		else if(command[index].equals("Tạm-dừng")){
			pauseDuration = Utils.parseShort(command[index + 1]);
			// pauseDuration is a short, so a pause lasts at most 32767 ms; zero or a negative
			// value advances at once.
			if(pauseDuration > 0){
				pauseStart = System.currentTimeMillis();
				paused = true;
				return;
			}	
			advance(0);
			return;
		}
		else if(command[index].equals("Load-địch")){
			Enemy.addEnemy(new Enemy(Utils.parseInt(command[index + 1]), Utils.parseInt(command[index + 2]), Utils.parseInt(command[index + 3]), Utils.parseInt(command[index + 4]), 0));
			advance(0);
			return;
		}
		else if(command[index].equals("Event-tự-động")){
			// Nothing happens here unless loadAutoEvents has filled the shared list; an id not
			// found in it skips the line.
			if(autoEvents == null){
				System.out.println("Tự động sự kiện số liệu vi không!");
				advance(0);
				return;
			}
			// Runs the auto event with the given id in place of this one, as "Gọi-sự-kiện" does.
			for(int i = 0; i < autoEvents.length; i++){
				if(autoEvents[i].id == Utils.parseShort(command[index+1])){
					endEvent();
					startEvent(autoEvents[i]);
					return;
				}
			}
			advance(0);
			return;
		}
		else if(command[index].equals("Play-anim")){
			SceneScreen.addEffect(command[index + 1], Utils.parseInt(command[index + 2]), Utils.parseInt(command[index + 3]), Utils.parseByte(command[index + 4]), Utils.parseByte(command[index + 5]));
			advance(1);
			return;
		}
		else if(command[index].equals("Màn-hình-đen")){
			Fader.show(command[index + 1], Utils.parseInt(command[index + 2]));
			return;
		}
		else if(command[index].equals("Play-âm-thanh")){
			GameCanvas.playJingle(command[index + 1], Utils.parseInt(command[index + 2]));
		}
		else if(command[index].equals("Nhạc-nền")){
			GameCanvas.playSound(command[index + 1]);
		}
		else if(command[index].equals("Khôi-phục-nhạc-nền")||command[index].equals("Khôi-phục-nhạc")){
			GameCanvas.resumeMusic();
		}
		else if(command[index].equals("Gửi")){
			BaseScreen.openSystemScreen(Utils.parseByte(command[index + 1]));
			return;
		}
		else if(command[index].equals("Đổi-action")){
			Fighter unit = GameScreen.findUnitById(Utils.parseInt(command[index+1]));
			if(unit != null){
				unit.nextAction(Utils.parseShort(command[index+2]));
			}
			else{
				System.out.println("Đổi động tác nhân vật không tồn tại!");
			}
			advance(0);
			return;
		}
		else if(command[index].equals("Mở-giao-diện")){
			BaseScreen.setScreen(Utils.parseByte(command[index + 1]));
		}
		else if(command[index].equals("Đóng-giao-diện")){
			BaseScreen.leaveScreen();
		}
		else if(command[index].equals("Cập-nhật-cửa-hàng")){
			ShopScreen.setStock(Utils.parseByte(command[index + 1]),Utils.parseByte(command[index + 2]),
					Utils.parseByte(command[index + 3]));
		}
		else if(command[index].equals("Đổi-tên")){
			short nameOwnerId = Utils.parseShort(command[index + 1]);
			String nameStr = command[index + 2];
			Fighter nameOwner = GameScreen.findUnitById(nameOwnerId);
			if(nameOwner != null){
				// cnIds and cnNames are parallel arrays and must stay index-aligned.
				// Renaming back to the name in SceneScreen.roleNames removes the pair from both.
				if(Utils.contains(SaveManager.cnIds,nameOwnerId)){
					for(int i = 0;i<SaveManager.cnIds.length;i++){
						if(SaveManager.cnIds[i] == nameOwnerId){
							short roleIndex = GameData.indexOfShort(SceneScreen.roleIds,nameOwnerId);
							if(SceneScreen.roleNames[roleIndex].equals(nameStr)){
								SaveManager.cnIds = Utils.removeAt(SaveManager.cnIds, i);
								SaveManager.cnNames = Utils.removeAt(SaveManager.cnNames,i);
							}
							else{
								SaveManager.cnNames[i] = command[index + 2];
							}
							break;
						}
					}
				}
				else{
					SaveManager.cnIds = Utils.append(SaveManager.cnIds, Utils.parseShort(command[index + 1]));
					SaveManager.cnNames = Utils.append(SaveManager.cnNames,command[index + 2]);
				}
				System.out.println("Đổi tên vài tổ trưởng độ: "+SaveManager.cnIds.length);
			}
			else{
				System.out.println("Không tìm được đổi tên mục tiêu nhân vật!");
			}
			advance(0);
			return;
		}
		else if(command[index].equals("Vào-chiến-đấu")){
			GameScreen.scriptedBattle = true;
			System.out.println("Tiến vào kịch bản gốc chiến đấu! Tạm dừng chấp hành kịch bản gốc.");
			return;
		}
		else if(command[index].equals("Biểu-lộ")){
			int unitId = Utils.parseInt(command[index+1]);
			Fighter unit = GameScreen.findUnitById(unitId);
			if(unit != null){
				int imageId = Utils.parseInt(command[index+2]);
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
		else if(command[index].equals("Người-biến-quái")){
			short humanId = Utils.parseShort(command[index+1]);
			short monsterId = Utils.parseShort(command[index+2]);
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
		else if(command[index].equals("Chế-độ-tấn-công")){
			byte formationId=Utils.parseByte(command[index + 1]);
			Formation.start(formationId);
			System.out.println("Tiến vào tiến công hình thức!");
			advance(0);
			return;
		}
		else if(command[index].equals("Giữ-màn-hình-đen")){
			String msg = null;
			// A message is passed only when exactly one argument follows the command word;
			// otherwise the hold shows null.
			if(command.length-index==2){
				msg = command[index+1];
			}
			Fader.hold(msg);
			return;
		}
		else if(command[index].equals("Hết-màn-hình-đen")){
			Fader.hide();
			return;
		}
		else if(command[index].equals("Đổi-màn-hình-đen")){
			Fader.setText(command[index+1]);
		}
		else if(command[index].equals("Tất-bại-chiến-đấu")){
			GameScreen.scriptedDeath = true;
			// Defeat type, start time and duration are set only when at least two arguments
			// follow; without them only scriptedDeath is set.
			if(command.length > index+2){
				GameScreen.defeatType = Utils.parseByte(command[index+1]);
				GameScreen.defeatStart = System.currentTimeMillis();
				GameScreen.defeatDuration = Utils.parseShort(command[index+2]);
			}
			System.out.println("Tiến vào tất bại chiến đấu! Tạm dừng chấp hành kịch bản gốc.");
			return;
		}
		else if(command[index].equals("Mở-ra-phim")){
			FadeOverlay.start();
			return;
		}
		else if(command[index].equals("Đóng-phim")){
			FadeOverlay.close();
			return;
		}
		else if(command[index].equals("Đặc-tả")){
			Fader.describe(command[index+1], command[index+2]);
			return;
		}
		else if(command[index].equals("Nhắc-ấn-phím")){
			int[] keys = null;
			// Tokens from index+4 onward become the key codes of the capture; tokens 1 to 3 are
			// its other arguments.
			for(int i=index+4;i<command.length;i++){
				keys = Utils.append(keys, Utils.parseInt(command[i]));
			}
			SceneScreen.startCapture(command[index+1], Utils.parseInt(command[index+2]), Utils.parseInt(command[index+3]), keys);
			return;
		}
		else if(command[index].equals("Mở-thuộc-tính")){
			SaveManager.roleInfoUiOpen = true;
		}
		else if(command[index].equals("Mở-vũ-khí")){
			SaveManager.weaponUiOpen = true;
		}
		else if(command[index].equals("Mở-địa-đồ")){
			SaveManager.mapUiOpen = true;
		}
		else if(command[index].equals("Mở-hệ-thống")){
			SaveManager.sysUiOpen = true;
		}
		else if(command[index].equals("Mở-mau-lẹ")){
			SaveManager.shortCutUiOpen = true;
		}
		else if(command[index].equals("Mở-điều-tra")){
			SaveManager.findUiOpen = true;
		}
		else if(command[index].equals("Đóng-tất-cả")||command[index].equals("Tất-cả-đóng")){
			SaveManager.setUiFlags(false);
		}
		else if(command[index].equals("Tất-cả-mở")||command[index].equals("Mở-tất-cả")){
			SaveManager.setUiFlags(true);
		}
		else if(command[index].equals("Ấn-phím")){
			GameCanvas.instance.gameScreen.pressKey(Utils.parseInt(command[index+1]));
		}
		else if(command[index].equals("Thao-tác-cơ-quan")){
			Mechanism.setStateById(Utils.parseInt(command[index+1]), Utils.parseInt(command[index+2]));
		}
		else if(command[index].equals("Mặt-đất-vật-phẩm")){
			short itemClassID=Utils.parseShort(command[index+1]);
			short itemAmount=Utils.parseShort(command[index+2]);
			int positionX=Utils.parseInt(command[index+3]);
			int positionY=Utils.parseInt(command[index+4]);
			// Builds a three-element slot array with the item class id and amount for the ground
			// pickup.
			short[]slotData=new short[]{
				2,
				itemClassID,
				itemAmount,
			};
			PickupEffect.spawn(slotData, positionX, positionY, false);
		}
		else if(command[index].equals("Hoàn-toàn-khôi-phục")){
			SaveManager.profile.resetStats();
		}
		else if(command[index].equals("Mở-cửa-hàng")){
			BaseScreen.openShopScreen(
					Utils.parseByte(command[index+1]),
					Utils.parseInt(command[index+2]),
					(byte)2
			);
		}
		else if(command[index].equals("Kết-thúc-trò-chơi")){
			// onGameEnd runs only the first time, guarded by gameEnded, but gameOver is set on
			// every call.
			if(SaveManager.gameEnded==false){
				SaveManager.gameEnded=true;
				SaveManager.onGameEnd();
			}
			GameCanvas.instance.gameScreen.gameOver=true;
			return;
		}
		else if(command[index].equals("Người-sản-xuất")){
			Credits.show();
			return;
		}
		else if(command[index].equals("Chế-độ-mở")){
			byte mode = Utils.parseByte(command[index+1]);
			if(mode < 3){
				SaveManager.unlockMode(mode);
			}
			else{
				System.out.println("Không tồn tại hình thức loại hình, sai lầm con ngựa: "+mode);
			}
			advance(0);
			return;
		}
		else if(command[index].equals("Hoàn-thành-khiêu-chiến")){
			ChallengeScreen.recordVictory(Utils.parseByte(command[index+1]));
		}
		else if(command[index].equals("Countdown")){
			GameScreen.startCountdown(Utils.parseInt(command[index+1]));
			return;
		}
		else if(command[index].equals("Gọi-sự-kiện")){
			byte eventIndex=-1;
			short eventId=Utils.parseShort(command[index+1]);
			if(events!=null){
				for(byte b=0;b<events.length;b++){
					if(events[b].id==eventId){
						eventIndex=b;
						break;
					}
				}
			}
			if(eventIndex>=0){
				endEvent();
				startEvent(events[eventIndex]);
			}
			else{
				System.out.println("Trước mặt tràng cảnh không tồn tại chỉ định sự kiện!");
				advance(0);
			}
			return;
		}
		// Commands whose branch falls out of the chain end here and move to the next line, as does
		// any word no branch matches. Because APPROVED_ADV is 0, checks that fail and fall through
		// advance the same way.
		advance(0);
	}


	/**
	 * Flag for advance that moves to the next line; it is also the value every check branch
	 * passes.
	 */
	public static final int APPROVED_ADV = 0;

	/**
	 * Value of lastResult after a passing check; advance turns it into conditionState true.
	 */
	public static final int APPROVED = 1;

	/**
	 * Value of lastResult after a failing check; advance turns it into conditionState false.
	 */
	public static final int REJECTED = 2;
	/**
	 * Moves lineIndex according to flag, then folds lastResult into conditionState and clears it.
	 * A check's result therefore reaches only the "{" that follows, and a line with no check
	 * leaves conditionState unchanged. Negative flags do not move the line.
	 */
	public final void advance(int flag){
		switch(flag){
		case 0:
			lineIndex++;
			if(waitLimit > 0){
				waitLimit--;
			}
			break;
		// Used right after starting a walk, action, animation or emotion. Outside a Liên-tục
		// window the line stays put, so the script waits for that command to finish before
		// continuing.
		case 1:
			if(waitCount > 0){
				lineIndex++;
			}
			break;
		default:
			// With waitLimit 3, the first advance(2) lowers it to 2 and stays; with waitLimit 1 or
			// 0 the line moves on.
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
		if(lastResult == APPROVED){
			conditionState = true;
		}
		else if(lastResult == REJECTED){
			conditionState = false;
		}
		lastResult = 0;
	}
	/**
	 * Reads the file for the scene, e.g. scene 12 gives "/bin/s12e.txt", and takes sections event1
	 * up to eventAmount. A phase or preEvent list holding only 0 means no restriction. Events that
	 * fail the phase check or checkRequirements, or have no area, are dropped.
	 */
	public final void loadEvents(short sceneId){
		String text= Utils.readText("/bin/s" + sceneId + "e.txt");
		if(text==null){
			return;
		}
		Vector buffer=new Vector();
		short len=Utils.readShort(text, "eventAmount");
		for(short q=0;q<len;q++){
			String section= Utils.extractSection(text,"event"+(q+1)+":","event"+(q+1)+"End");
			if(section==null){
				continue;
			}
			short eventID=Utils.readShort(section,"id");
			byte eventType=Utils.readByte(section,"type");
			short[] eventPhases=Utils.readShorts(section,"phase");
			short[] eventPreEvents=Utils.readShorts(section,"preEvent");
			
			if(eventPhases!=null && eventPhases.length==1 && eventPhases[0]==0){
				eventPhases=null;
			}
			boolean valid=true;
			if(eventPhases!=null && Utils.contains(eventPhases,SaveManager.phase)==false){
				valid=false;
			}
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
		// If no event is kept, events keeps whatever the previous load stored.
		if(buffer.size()>0){
			events=new Event[buffer.size()];
			buffer.copyInto(events);
		}
	}
	/**
	 * Loads the shared auto events once; later calls return at once. Each one is built as auto,
	 * non-loop and without an area, so only Event-tự-động starts it, never the area scan in
	 * update.
	 */
	public static void loadAutoEvents(){
		if(autoEvents != null) return;
		String text = Utils.readText("/data/autoEvent.txt");
		if(text == null) return;
		Vector temp = new Vector();
		short count = Utils.readShort(text, "eventAmount");
		for(int i = 0;i<count;i++){
			String raw = Utils.extractSection(text, "event"+(i+1)+":", "event"+(i+1)+"End");
			short eventID = Utils.readShort(raw, "id");
			String eventName = Utils.readString(raw, "name");
			boolean eventAuto = true;
			boolean eventEnable = Utils.readBoolean(raw, "enable");
			String[][] eventScript = Utils.parseLines(raw, "script:", "scriptEnd", "=");
			Utils.readShorts(raw, "focus");
			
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
	 * Records a positive id in SaveManager.finishedEvents once; zero, negative and already
	 * recorded ids change nothing.
	 */
	public static void markEventDone(int eventID){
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
	/**
	 * An event is done when its id is in SaveManager.finishedEvents; Khôi-phục-sự-kiện removes it
	 * again.
	 */
	private static boolean isEventDone(int eventID){
		if(Utils.contains(SaveManager.finishedEvents, eventID)){
			return true;
		}
		return false;
	}
	
	/**
	 * A null list accepts any phase; otherwise the current SaveManager.phase must be in it.
	 */
	public static boolean checkPhase(byte[] phases){
		if(phases!=null){
			if(Utils.contains(phases,SaveManager.phase)==false){
				return false;
			}
		}
		return true;
	}
	/**
	 * A positive entry requires that event to be finished, a negative entry requires its absolute
	 * id not to be, and 0 is ignored. For example, [3,-7] passes only when 3 is done and 7 is not;
	 * null or empty passes.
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
