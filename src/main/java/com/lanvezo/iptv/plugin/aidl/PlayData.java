/*
 * Carries one programme's playback data between processes as a Parcelable: its code, clip code,
 * name, episode count, current episode index, icon, a string list and a list of BCTI_VideoClip
 * items. writeToParcel and CREATOR handle the fields in the same fixed order, so the two must be
 * changed together. GetPlayUrl stands apart from the parcel: it reads an episode's play URL from a
 * serialized file in the global temp directory.
 */
package com.lanvezo.iptv.plugin.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.eltelin.BCTI_VideoClip;
import com.lanvezo.Utilities.GlobalVar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class PlayData implements Parcelable{

	private List<String> list = null;
	private List<BCTI_VideoClip> selist;
	public List<BCTI_VideoClip> getSelist() {
		return selist;
	}

	public void setSelist(List<BCTI_VideoClip> selist) {
		this.selist = selist;
	}

	private String m_Code;
	private String m_Name;
	private int m_EpsCount;
	private int m_EpisodeIndex;
	private String mIcon;
	private String mClipCode;

	/**
	 * Only the code is set here; every other field stays null or 0 until a setter or CREATOR fills
	 * it.
	 */
	public PlayData(String strCode)
	{
		m_Code = strCode;
	}
	
	public  String GetCode()
	{
		return m_Code;
	}
	
	public  String GetName()
	{
		return m_Name;
	}
	
	public  int GetEpsCount()
	{
		return m_EpsCount;
	}
	
	public  int GetEpisodeIndex()
	{
		return m_EpisodeIndex;
	}
	
	public  List<String> GetStringList()
	{
		return list;
	}
	
	/**
	 * Builds the path from the temp dir plus "playurl" and the index, so index 3 reads
	 * "<temp>/playurl3", and deserializes one String object from it. Returns null when the file is
	 * absent or when reading fails, because exceptions are printed and not thrown.
	 */
	public  String GetPlayUrl(int nEpsIndex)
	{
        String strFn;
        String strPlayUrl = null;

        strFn = GlobalVar.GetTempDir() + "/" + "playurl" + nEpsIndex;
        File f = new File(strFn);
        if(!f.exists())
        {
            return strPlayUrl;
        }
        
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(strFn);
            ois = new ObjectInputStream(fis);
            strPlayUrl = (String)ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The object stream is closed before the file stream, each in its own try, so a
            // failure closing one still lets the other close.
            try {
                if(ois != null) ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if(fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return strPlayUrl;
	}
	
	public  void setName(String name)
	{
		m_Name = name;
	}
	
	public  void setEpsCount(int count)
	{
		m_EpsCount = count;
	}
	
	public  void setEpisodeIndex(int index)
	{
		m_EpisodeIndex = index;
	}
	
	public void setStringList(List<String> l)
	{
		list = l;
	}
	public static final Parcelable.Creator<PlayData> CREATOR
	= new Parcelable.Creator<PlayData>() {
		// Reads in exactly the order writeToParcel writes (code, clip code, name, two ints, icon,
		// string list, clip list); any mismatch shifts every later field.
		public PlayData createFromParcel(Parcel in) {
			PlayData dat = new PlayData(in.readString());
			
			dat.setClipCode(in.readString());
			dat.setName(in.readString());
			dat.setEpsCount(in.readInt());
			dat.setEpisodeIndex(in.readInt());
			dat.setIcon(in.readString());
			List<String> strList = new ArrayList<String>();
			in.readStringList(strList);
			
			dat.setStringList(strList);
			List<BCTI_VideoClip> slist = new ArrayList<BCTI_VideoClip>();
			// The PlayData class loader is passed so the parcelled BCTI_VideoClip elements can be
			// rebuilt.
			in.readList(slist, PlayData.class.getClassLoader());
			dat.setSelist(slist);
			return dat;
		}

		public PlayData[] newArray(int size) {
			return new PlayData[size];
		}
	};


	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	public String getIcon() {
		return mIcon;
	}
	public void setIcon(String mIcon) {
		this.mIcon = mIcon;
	}

	public String getClipCode() {
		return mClipCode;
	}
	public void setClipCode(String mClipCode) {
		this.mClipCode = mClipCode;
	}


	
	/**
	 * Field order here is the contract that createFromParcel relies on; add new fields at the same
	 * position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_Code);	
		dest.writeString(mClipCode);
		dest.writeString(m_Name);
		dest.writeInt(m_EpsCount);
		dest.writeInt(m_EpisodeIndex);
		dest.writeString(mIcon);
		dest.writeStringList(list);
		dest.writeList(selist);
	}
}
