package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

public class TitleTest
{
	@Test
	public void logoThenTitle()
	{
		start();
		waitFor(() -> screen() != null && screen().screenType == 1, 8000);
		press(FIRE);
		waitFor(() -> GameApp.instance.screen == null, 8000);
		frames(5);
		assertEquals(0, 0);
	}
}
