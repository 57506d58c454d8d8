import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

public class MenuTest {

	private Phone phone;

	@After
	public void stop() {
		if (phone != null) {
			phone.stop();
		}
	}

	@Test
	public void startShowsSplashesTitleThenMainMenu() {
		phone = Phone.start();
		phone.waitFor(1);
		phone.waitFor(2);
		phone.waitFor(3);
		phone.waitFor(27);
		phone.waitFor(4);
		List menu = (List) phone.current();
		assertEquals(Strategy2.getString(14), menu.getTitle());
		assertEquals(5, menu.size());
		assertEquals(Strategy2.getString(93), menu.getString(0));
	}
}
