/*
 * Checks what launching MgeAndroidActivity builds: a frame holding the GL surface and then the
 * mask frame, a GamePlatformDjoy and a file system. The engine hears context, create, then active
 * true; pausing adds active false as the fourth call.
 */
package com.belsatec.mge;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.belsatec.game.GamePlatformDjoy;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void startBuildsTheGameAndTellsTheEngine() {
		ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(frame.getChildAt(0) instanceof MgeGLSurfaceView);
		assertSame(GamePlatform.mInstance.m_pMaskFrame, frame.getChildAt(1));
		assertTrue(GamePlatform.mInstance instanceof GamePlatformDjoy);
		assertNotNull(MgeFileSystem.mInstance);
		assertEquals("1.0", activity.getVersion());
		assertEquals(Arrays.asList("nativeInitContext(context)", "nativeActivityOnCreate()", "nativeActive(true)"), engine());

		controller.pause();
		assertEquals("nativeActive(false)", engine().get(3));
	}
}
