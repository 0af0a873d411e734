/*
 * Holds an ordered list of Descriptor objects and carries it across Android Parcels. writeToParcel
 * writes the list with writeTypedList, and the Parcel constructor, reached through CREATOR, reads
 * it back with readTypedList and Descriptor.CREATOR. The list is the only content written, so both
 * sides must stay symmetric.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class OtherServiceDescriptors implements Parcelable {

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel and to allocate typed
     * arrays of them.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public OtherServiceDescriptors createFromParcel(Parcel in) {
            return new OtherServiceDescriptors(in);
        }

        @Override
        public OtherServiceDescriptors[] newArray(int size) {
            return new OtherServiceDescriptors[size];
        }
    };

    /**
     * Initialised at declaration so the list already exists when readFromParcel fills it during
     * the Parcel constructor.
     */
    private ArrayList<Descriptor> _descriptors = new ArrayList<Descriptor>();

	public OtherServiceDescriptors() {

    }

    public OtherServiceDescriptors(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {

        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeTypedList(_descriptors);

    }

    private void readFromParcel(Parcel source) {

        // Reads back exactly what writeToParcel wrote, building each element through
        // Descriptor.CREATOR. Any field added to the parcel later must be written and read in the
        // same order.
        source.readTypedList(_descriptors, Descriptor.CREATOR);
    }

	public void clear() {

		if ( null != _descriptors ) {
			_descriptors.clear();
		}
	}

    public void add_descriptor(Descriptor descriptor) {

		if ( null != _descriptors ) {

			_descriptors.add(descriptor);
        }
    }

    public int get_number_of_descriptors() {

		int number_of_descriptors = 0;

		if ( null != _descriptors ) {
			number_of_descriptors = _descriptors.size();
		}

        return number_of_descriptors;
	}
	
	public Descriptor get_descriptor(int index) {
		
		Descriptor descriptor = null;
		
		if ( null != _descriptors ) {
			// An index at or past the size gives null.
			if ( index < _descriptors.size() ) { 
				descriptor = _descriptors.get(index);
			}
		}
		
		return descriptor;
	}

}
