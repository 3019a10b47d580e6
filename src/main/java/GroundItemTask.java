/**
 * 掉落物品图标稍后显示
 */
final class GroundItemTask implements PoolTask {
	private short x;
	private short y;
	private short[] data;
	private boolean scatter;

	public GroundItemTask(short[] data, int x, int y, boolean scatter) {
		this.data = data;
		this.x = (short) x;
		this.y = (short) y;
		this.scatter = scatter;
		SaveManager.allocateId();
	}

	@Override
	public final void run() {
		// Type 1 data needs at least 2 entries and type 2 needs at least 3. Any other first value
		// passes without a length check.
		boolean success = true;
		if (this.data[0] == 1)
			success = this.data.length >= 2;
		else if (this.data[0] == 2)
			success = this.data.length >= 3;
		if (success) {
			short itemX = this.x;
			short itemY = this.y;
			if (scatter) {
				boolean conflict;
				int retry = 0;
				// Each try picks a random point within 8 pixels of the origin on both axes. It
				// rejects the point if it hits the world or falls outside the map. After 10
				// rejections the loop gives up and uses the original spot.
				do {
					conflict = false;
					itemX = (short) GraphicsUtil.randomInRange(this.x - 8, this.x + 8);
					itemY = (short) GraphicsUtil.randomInRange(this.y - 8, this.y + 8);
					// 不能和锁定目标重叠
					boolean blocked = GameScreen.world
							.collides(new short[] { itemX, itemY, 0, 0 });
					// 必须落在(0, 0, width, height)范围内
					boolean offMap = !GraphicsUtil.hitTestPoint(
							itemX,
							itemY,
							new short[] { 0, 0, GameCanvas.instance.gameScreen.sceneScreen.mapWidth,
									GameCanvas.instance.gameScreen.sceneScreen.mapHeight });
					if (blocked || offMap)
						conflict = true;
					if (conflict)
						retry++;
					if (retry >= 10) {
						conflict = false;
						itemX = this.x;
						itemY = this.y;
						System.out.println("Tuần hoàn số lần mãn, cưỡng chế thiết trí mặt đất vật phẩm vị trí");
					}
				} while (conflict);
			}
			// The effect is queued at the scattered position, or at the original one when scatter
			// is off or the retries ran out.
			PickupEffect.addPending(new PickupEffect(this.data, itemX, itemY));
		} else {
			System.out.println(new StringBuffer("Mặt đất vật phẩm tin tức tham số sai lầm! length : ")
					.append(this.data != null ? this.data.length : 0).toString());
		}
	}
}
