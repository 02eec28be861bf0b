package ru.elsatra.PayMe;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void loginLayoutInflatesWithItsIds() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.layout_login, null);
        for (int id : new int[]{R.id.rootLayout, R.id.tbxUsername, R.id.tbxPassword, R.id.chbxRememberMe, R.id.btnSignIn, R.id.btnSupport})
            assertNotNull(root.findViewById(id));
    }
}
