package quasalor.javafx.editors;

public interface IData2<T,D2> {

	/**
	 * Sets the main data and the second data together.
	 */
	public void setData(T data, D2 data2);

	/** If the editor can load two different classes of data, this method is called when the second data
	 * class is to be displayed.
	 * @param data {@literal non-null} object of the second class expected.
	 */
	public default void switchData2(D2 data) { }
}
