/*
 * Describes one broadcast service: identifying strings, numeric tuning and guide fields, two
 * signal values, and three child containers for streams, other descriptors and ETM streams. The
 * numeric setters take strings and parse them with Integer.decode. Stream, descriptor and ETM
 * calls are forwarded to the child containers, which must exist before those calls. The object is
 * passed between Android components as a Parcelable, and writeToParcel and readFromParcel must
 * list the fields in the same order. Video and audio streams are looked up by type code, and
 * encodeInnerId derives the inner UID from four of the fields.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsavel.watchair.android.mobile.utils.InnerUid;
import com.obsavel.watchair.android.mobile.utils.Utils;

import java.util.List;

public class ServiceInformation implements Parcelable {
    /**
     * Log tag that debug_print uses for every line it writes.
     */
    static final String TAG = "ServiceInfomation";

    /**
     * Rebuilds an instance through the Parcel constructor, which reads the fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ServiceInformation createFromParcel(Parcel source) {
            return new ServiceInformation(source);
        }

        @Override
        public ServiceInformation[] newArray(int size) {
            return new ServiceInformation[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 19 scalar fields, then the three child objects. The video PID, both audio PIDs and
     * the need-save flag are not written, so a copy read back has them at 0 and null. Any change
     * here must be mirrored in readFromParcel at the same position and with the same type, or
     * every later field is read from the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_innerUid);
        dest.writeString(_unique_id);
        dest.writeString(_short_name);
        dest.writeString(_extended_name);
        dest.writeString(_major_channel_number);
        dest.writeString(_minor_channel_number);
        dest.writeInt(_modulation_mode);
        dest.writeInt(_frequency);
        dest.writeInt(_channel_ts_id);
        dest.writeInt(_program_number);
        dest.writeInt(_etm_location);
        dest.writeInt(_access_controlled);
        dest.writeInt(_hidden);
        dest.writeInt(_hide_guide);
        dest.writeInt(_service_type);
        dest.writeInt(_source_id);
        dest.writeString(_extended_channel_name_descriptor);
        dest.writeInt(_strength);
        dest.writeInt(_quality);
        // writeParcelable accepts null, so an instance built with the no-argument constructor
        // still round-trips, with its child objects coming back as null.
        dest.writeParcelable(_service_location_descriptor, 0);
        dest.writeParcelable(_other_service_descriptors, 0);
        dest.writeParcelable(_ett, 0);
    }

    /**
     * Reads in exactly the write order. Each child's class loader is passed so readParcelable can
     * resolve the class recorded in the parcel.
     */
    private void readFromParcel(Parcel in) {
        _innerUid = in.readString();
        _unique_id = in.readString();
        _short_name = in.readString();
        _extended_name = in.readString();
        _major_channel_number = in.readString();
        _minor_channel_number = in.readString();
        _modulation_mode = in.readInt();
        _frequency = in.readInt();
        _channel_ts_id = in.readInt();
        _program_number = in.readInt();
        _etm_location = in.readInt();
        _access_controlled = in.readInt();
        _hidden = in.readInt();
        _hide_guide = in.readInt();
        _service_type = in.readInt();
        _source_id = in.readInt();
        _extended_channel_name_descriptor = in.readString();
        _strength = in.readInt();
        _quality = in.readInt();
        _service_location_descriptor = in.readParcelable(ServiceLocationDescriptor.class.getClassLoader());
        _other_service_descriptors = in.readParcelable(OtherServiceDescriptors.class.getClassLoader());
        _ett = in.readParcelable(ETT.class.getClassLoader());
    }

    /**
     * Set only by set_inner_uid, readFromParcel or encodeInnerId. Nothing recomputes it when the
     * fields it was built from change.
     */
    private String _innerUid = null;
    private String _unique_id = null;
    private String _short_name = null;
    private String _extended_name = null;
    private String _major_channel_number = null;
    private String _minor_channel_number = null;
    /**
     * Numeric fields start at 0 and stay unchanged when their string setter receives null.
     */
    private int _modulation_mode = 0;
    private int _frequency = 0;
    private int _channel_ts_id = 0;
    private int _program_number = 0;
    private int _etm_location = 0;
    private int _access_controlled = 0;
    private int _hidden = 0;
    private int _hide_guide = 0;
    private int _service_type = 0;
    private int _source_id = 0;
    private String _extended_channel_name_descriptor = null;

    /**
     * The child containers stay null after the no-argument constructor. The forwarding methods
     * below and debug_print dereference them without a null check.
     */
    private ServiceLocationDescriptor _service_location_descriptor = null;
    private OtherServiceDescriptors _other_service_descriptors = null;
    private ETT _ett = null;

    private int _strength = 0;
    private int _quality = 0;

    /**
     * These PIDs are stored apart from the stream list. Nothing here derives them from the
     * streams, and they are not parcelled.
     */
    private int _videoPid = 0;
    private int _audioPid = 0;
    private int _audioPid2 = 0;

    /**
     * Boxed so it can hold three states: null when never set, true or false.
     */
    private Boolean _needSave = null;

    /**
     * Leaves all three child containers null. Set them before calling any stream, descriptor or
     * ETM method.
     */
    public ServiceInformation() {
    }

    public ServiceInformation(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Creates empty child containers so every forwarding method works at once. The clear calls
     * then run on the freshly built containers.
     */
    public ServiceInformation(String unique_id) {
        _unique_id = unique_id;

        _service_location_descriptor = new ServiceLocationDescriptor();
        _other_service_descriptors = new OtherServiceDescriptors();
        _ett = new ETT();
        _service_location_descriptor.clear();
        _other_service_descriptors.clear();
        _ett.clear();
    }

    /**
     * Empties only the three child containers, skipping any that are null. Ids, names and numeric
     * fields keep their values.
     */
    public void clear() {
        if (_service_location_descriptor != null) _service_location_descriptor.clear();
        if (_other_service_descriptors != null) _other_service_descriptors.clear();
        if (_ett != null) _ett.clear();
    }

    public String get_inner_uid() {
        return _innerUid;
    }

    public void set_inner_uid(String value) {
        _innerUid = value;
    }

    public String get_unique_id() {
        return _unique_id;
    }

    public void set_unique_id(String value) {
        _unique_id = value;
    }

    public String get_short_name() {
        return _short_name;
    }

    public void set_short_name(String value) {
        _short_name = value;
    }

    public String get_extended_name() {
        return _extended_name;
    }

    public void set_extended_name(String value) {
        _extended_name = value;
    }

    public String get_major_channel_number() {
        return _major_channel_number;
    }

    public void set_major_channel_number(String value) {
        _major_channel_number = value;
    }

    public String get_minor_channel_number() {
        return _minor_channel_number;
    }

    public void set_minor_channel_number(String value) {
        _minor_channel_number = value;
    }

    public int get_modulation_mode() {
        return _modulation_mode;
    }

    /**
     * Null leaves the previous value. Otherwise Integer.decode accepts decimal, 0x or # hex, and
     * leading-zero octal, so "0x10" and "020" both store 16. A non-numeric string throws
     * NumberFormatException and the field keeps its old value.
     */
    public void set_modulation_mode(String value) {
        if (value != null) _modulation_mode = Integer.decode(value);
    }

    public int get_frequency() {
        return _frequency;
    }

    /**
     * Uses the same parsing rules as set_modulation_mode. A value beyond int range, such as
     * "3000000000", also throws NumberFormatException.
     */
    public void set_frequency(String value) {
        if (value != null) _frequency = Integer.decode(value);
    }

    public int get_channel_ts_id() {
        return _channel_ts_id;
    }

    public void set_channel_ts_id(String value) {
        if (value != null) _channel_ts_id = Integer.decode(value);
    }

    public int get_program_number() {
        return _program_number;
    }

    public void set_program_number(String value) {
        if (value != null) _program_number = Integer.decode(value);
    }

    public int get_etm_location() {
        return _etm_location;
    }

    public void set_etm_location(String value) {
        if (value != null) _etm_location = Integer.decode(value);
    }

    public int get_access_controlled() {
        return _access_controlled;
    }

    public void set_access_controlled(String value) {
        if (value != null) _access_controlled = Integer.decode(value);
    }

    public int get_hidden() {
        return _hidden;
    }

    public void set_hidden(String value) {
        if (value != null) _hidden = Integer.decode(value);
    }

    public int get_hide_guide() {
        return _hide_guide;
    }

    public void set_hide_guide(String value) {
        if (value != null) _hide_guide = Integer.decode(value);
    }

    public int get_service_type() {
        return _service_type;
    }

    public void set_service_type(String value) {
        if (value != null) _service_type = Integer.decode(value);
    }

    public int get_source_id() {
        return _source_id;
    }

    public void set_source_id(String value) {
        if (value != null) _source_id = Integer.decode(value);
    }

    public String get_extended_channel_name_descriptor() {
        return _extended_channel_name_descriptor;
    }

    public void set_extended_channel_name_descriptor(String value) {
        _extended_channel_name_descriptor = value;
    }

    public ServiceLocationDescriptor get_service_location_descriptor() {
        return _service_location_descriptor;
    }

    public void set_service_location_descriptor(ServiceLocationDescriptor value) {
        _service_location_descriptor = value;
    }

    public int get_pcr_pid() {
        return _service_location_descriptor.get_pcr_pid();
    }

    /**
     * Forwards to ServiceLocationDescriptor.set_pcr_pid, which ignores an unparsable string
     * instead of throwing, unlike the numeric setters of this class.
     */
    public void set_pcr_pid(String pid) {
        _service_location_descriptor.set_pcr_pid(pid);
    }

    public void add_stream(Stream stream) {
        _service_location_descriptor.add_stream(stream);
    }

    public int get_number_of_stream() {
        return _service_location_descriptor.get_number_of_streams();
    }

    public Stream get_stream(int nIndex) {
        return _service_location_descriptor.get_stream(nIndex);
    }

    /**
     * Returns the descriptor's own list rather than a copy, so changes made through it alter this
     * service's streams.
     */
    public List<Stream> get_streams() {
        return _service_location_descriptor.get_streams();
    }

    public OtherServiceDescriptors get_other_service_descriptors() {
        return _other_service_descriptors;
    }

    public void set_other_service_descriptors(OtherServiceDescriptors value) {
        _other_service_descriptors = value;
    }

    /**
     * Forwards to the other-descriptors container, which must be non-null.
     */
    public void add_descriptor(Descriptor descriptor) {
        _other_service_descriptors.add_descriptor(descriptor);
    }

    public int get_number_of_descriptor() {
        return _other_service_descriptors.get_number_of_descriptors();
    }

    public Descriptor get_descriptor(int nIndex) {
        return _other_service_descriptors.get_descriptor(nIndex);
    }

    public ETT get_ett() {
        return _ett;
    }

    public void set_ett(ETT ett) {
        _ett = ett;
    }

    /**
     * Forwards to the ETT container, which must be non-null.
     */
    public void add_etm_stream(ETMStream etm_stream) {
        _ett.add_etm_stream(etm_stream);
    }

    public int get_number_of_etm_streams() {
        return _ett.get_number_of_etm_streams();
    }

    public ETMStream get_etm_stream(int nIndex) {
        return _ett.get_etm_stream(nIndex);
    }

    public int get_quality() {
        return _quality;
    }

    public void set_quality(String value) {
        if (value != null) _quality = Integer.decode(value);
    }

    public int get_strength() {
        return _strength;
    }

    public void set_strength(String value) {
        if (value != null) _strength = Integer.decode(value);
    }

    public int get_video_pid() {
        return _videoPid;
    }

    public void set_video_pid(int pid) {
        _videoPid = pid;
    }

    // Stream type 2 is the video stream
    public Stream get_video_stream() {
        // Reset to null after each non-matching stream, so a scan with no type-2 stream returns
        // null rather than the last stream seen. The first match wins.
        Stream stream = null;
        for (int i = 0; i < this.get_number_of_stream(); i++) {
            stream = this.get_stream(i);
            if (stream.get_type() == 2) {
                break;
            } else {
                stream = null;
            }
        }
        return stream;
    }

    // Counts the audio streams (types 11 and 129)
    public int get_audio_track_count() {
        // Counts every matching stream, so stream types [2, 11, 129] give 2.
        int audiotrack = 0;
        for (int i = 0; i < this.get_number_of_stream(); i++) {
            Stream stream = this.get_stream(i);
            if (stream.get_type() == 11 || stream.get_type() == 129) {
                audiotrack++;
            }
        }
        return audiotrack;
    }

    public int get_audio_pid_main() {
        return _audioPid;
    }

    public void set_audio_pid_main(int pid) {
        _audioPid = pid;
    }

    /**
     * Returns the first stream whose type is 11 or 129, or null when there is none. The same
     * reset-to-null pattern as get_video_stream keeps a miss from returning the last stream.
     */
    public Stream get_main_audio_stream() {
        Stream stream = null;
        for (int i = 0; i < this.get_number_of_stream(); i++) {
            stream = this.get_stream(i);
            if (stream.get_type() == 11 || stream.get_type() == 129) {
                break;
            } else {
                stream = null;
            }
        }
        return stream;
    }

    public int get_audio_pid_sub() {
        return _audioPid2;
    }

    public void set_audio_pid_sub(int pid) {
        _audioPid2 = pid;
    }

    public Boolean get_need_save() {
        return _needSave;
    }

    public void set_need_save(Boolean needSave) {
        _needSave = needSave;
    }

    // Returns the second audio stream, if any
    public Stream get_sub_audio_stream() {
        // For stream types [2, 129, 11]: at i=1 count becomes 1 and stream is reset to null. At
        // i=2 count becomes 2 and the loop breaks with that stream. With only one audio stream,
        // the loop ends with stream null.
        int count = 0;
        Stream stream = null;

        for (int i = 0; i < this.get_number_of_stream(); i++) {
            stream = this.get_stream(i);
            if (stream.get_type() == 11 || stream.get_type() == 129) {
                count++;
                if (count == 2) break;
            }
            // Also runs after the first audio match, so only the second match survives the break.
            stream = null;
        }
        return stream;
    }

    /**
     * Combines the unique id with the frequency, transport stream id and source id, each written
     * as a decimal string. Those values must be set before the call, and the result replaces any
     * inner UID already stored.
     */
    public void encodeInnerId() {
        InnerUid uid = new InnerUid();
        uid.setUniqueId(get_unique_id());
        uid.setFrequency(String.valueOf(get_frequency()));
        uid.setChannelTsId(String.valueOf(get_channel_ts_id()));
        uid.setSourceId(String.valueOf(get_source_id()));
        String innerUid = uid.encode();
        set_inner_uid(innerUid);
    }

    /**
     * Logs each parcelled scalar field, then each stream, other descriptor and ETM stream. It
     * dereferences all three child containers, so they must be non-null.
     */
    public void debug_print() {
        int i;

        Utils.LOGD(TAG, "                       Inner UID: " + _innerUid);
        Utils.LOGD(TAG, "                       Unique Id: " + _unique_id);
        Utils.LOGD(TAG, "                         quality: " + _quality);
        Utils.LOGD(TAG, "                        strength: " + _strength);
        Utils.LOGD(TAG, "                      short_name: " + _short_name);
        Utils.LOGD(TAG, "                   extended_name: " + _extended_name);
        Utils.LOGD(TAG, "            major_channel_number: " + _major_channel_number);
        Utils.LOGD(TAG, "            minor_channel_number: " + _minor_channel_number);
        Utils.LOGD(TAG, "                 modulation_mode: " + _modulation_mode);
        Utils.LOGD(TAG, "                       frequency: " + _frequency);
        Utils.LOGD(TAG, "                   channel_ts_id: " + _channel_ts_id);
        Utils.LOGD(TAG, "                  program_number: " + _program_number);
        Utils.LOGD(TAG, "                    etm_location: " + _etm_location);
        Utils.LOGD(TAG, "               access_controlled: " + _access_controlled);
        Utils.LOGD(TAG, "                          hidden: " + _hidden);
        Utils.LOGD(TAG, "                      hide_guide: " + _hide_guide);
        Utils.LOGD(TAG, "                    service_type: " + _service_type);
        Utils.LOGD(TAG, "                       source_id: " + _source_id);
        Utils.LOGD(TAG, "extended_channel_name_descriptor: " + _extended_channel_name_descriptor);

        Utils.LOGD(TAG, "                     SLD.pcr_pid: " + _service_location_descriptor.get_pcr_pid());

        for (i = 0; i < _service_location_descriptor.get_number_of_streams(); i++) {
            Stream stream = _service_location_descriptor.get_stream(i);
            Utils.LOGD(TAG, "               SLD.Stream(" + i + ").pid: " + stream.get_pid());
            Utils.LOGD(TAG, "              SLD.Stream(" + i + ").type: " + stream.get_type());
            Utils.LOGD(TAG, "      SLD.Stream(" + i + ").ac3_priority: " + stream.get_ac3_priority());
            Utils.LOGD(TAG, "          SLD.Stream(" + i + ").language:" + stream.get_language());
        }

        for (i = 0; i < _other_service_descriptors.get_number_of_descriptors(); i++) {
            Descriptor descriptor = _other_service_descriptors.get_descriptor(i);
            Utils.LOGD(TAG, "           OSD.Descriptor(" + i + ").tag:" + descriptor.get_tag());
            Utils.LOGD(TAG, "        OSD.Descriptor(" + i + ").length:" + descriptor.get_length());
            Utils.LOGD(TAG, "          OSD.Descriptor(" + i + ").data:" + descriptor.get_data());
        }

        for (i = 0; i < _ett.get_number_of_etm_streams(); i++) {
            ETMStream etm_stream = _ett.get_etm_stream(i);
            Utils.LOGD(TAG, "       ETT.etmstream(" + i + ").language:" + etm_stream.get_language());
        }
    }
}
