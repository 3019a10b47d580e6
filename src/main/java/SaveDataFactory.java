/**
 * Builds a fresh, active SaveData in slot 1 with count 1, to serve as the default record.
 */
public final class SaveDataFactory {
	// 创建默认的存档数据
	public static SaveData create() {
		SaveData data = new SaveData();
		data.setTag("c");
		data.setLabel("d");
		data.setActive(true);
		data.setSlot(1);
		data.setCount(1);
		return data;
	}
}
