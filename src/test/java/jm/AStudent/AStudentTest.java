package jm.AStudent;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AStudentTest {
	@Test
	public void opensOnLoginScreen() {
		AStudent a = Robolectric.buildActivity(AStudent.class).setup().get();
		assertTrue(a.findViewById(R.id.etUserName) instanceof EditText);
		assertTrue(a.findViewById(R.id.etPwd) instanceof EditText);
		assertEquals("登录", ((Button) a.findViewById(R.id.btnLogin)).getText().toString());
		assertEquals("游客", ((Button) a.findViewById(R.id.btnGuest)).getText().toString());
		assertEquals("退出", ((Button) a.findViewById(R.id.btnQuit)).getText().toString());
	}
}
