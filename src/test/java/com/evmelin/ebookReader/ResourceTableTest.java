/*
 * Walks every nested class of R by reflection. For each field whose value the resource table
 * knows, it checks that the full resource name is the package, the class name and the field name.
 * Ids the table does not know are skipped. The final count makes sure a run that matched almost
 * nothing cannot pass.
 */
package com.evmelin.ebookReader;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** R.java's numbers are the ids: each resource that exists is found under R.java's name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {
	@Test
	public void everyResourceHasTheNumberRGivesIt() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				String name;
				try {
					name = res.getResourceName(f.getInt(null));
				} catch (Resources.NotFoundException absent) {
					// Ids the table does not know throw NotFoundException and are skipped here.
					continue;
				}
				// For example, a field R.string.homepage must resolve to
				// com.evmelin.ebookReader:string/homepage.
				assertEquals("com.evmelin.ebookReader:" + type.getSimpleName() + "/" + f.getName(), name);
				found++;
			}
		}
		// More than 300 resources must have matched.
		assertEquals(true, found > 300);
	}
}
