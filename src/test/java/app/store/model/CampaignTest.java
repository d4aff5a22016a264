/*
 * Checks that Campaign's writeToParcel and CREATOR keep every public instance field. It runs
 * twice: once with every field set, and once with every non-long field null.
 */
package app.store.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

	@Test
	public void parcelRoundTripKeepsEveryField() throws Exception {
		for (boolean nulls : new boolean[] {false, true}) {
			Campaign in = new Campaign();
			int i = 0;
			for (Field f : fields()) {
				i++;
				Class<?> t = f.getType();
				// Field number i sets the value. For example, the third field gets 1003L if it is
				// a long, 3 if Integer, "s3" if String, and otherwise ["a3", "b3"].
				f.set(in, t == long.class ? (Object) (1000L + i) : nulls ? null
						: t == Integer.class ? (Object) i : t == String.class ? "s" + i : Arrays.asList("a" + i, "b" + i));
			}
			Parcel parcel = Parcel.obtain();
			in.writeToParcel(parcel, 0);
			// Rewinds the parcel so that reading starts at the first written byte.
			parcel.setDataPosition(0);
			Campaign out = Campaign.CREATOR.createFromParcel(parcel);
			for (Field f : fields()) assertEquals(f.getName(), f.get(in), f.get(out));
		}
	}

	private static Field[] fields() {
		return Arrays.stream(Campaign.class.getFields()).filter(f -> !Modifier.isStatic(f.getModifiers())).toArray(Field[]::new);
	}
}
