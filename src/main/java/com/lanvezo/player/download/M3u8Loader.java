/*
 * Fetches an HLS master playlist, records each variant's bandwidth and resolved playlist URL, caps
 * the choice at a hardware-derived rate, then fetches the chosen variant's media playlist to
 * collect its clip URIs and save a copy as index.m3u8. Init calls DownloadM3u8File, which runs
 * GetMainData, picks m_lDefaultRate, loads that variant through onLoadDefaultSubData and
 * GetSubData, and finally has onLoadEnd build the local file name prefix. Both line parsers share
 * m_Step to pair a tag line with the URI line that follows it. The getters look segments up by
 * m_lDefaultRate and reassign m_curSegment, and Stop sets a flag that both read loops check.
 */
package com.lanvezo.player.download;

import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.player.download.Interface.IM3u8Loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Get the url data of the M3u8.
 * Some policies based on the hardware configuration of the
 * device are applied when loading data.
 * */
public class M3u8Loader implements IM3u8Loader{

    private String TAG = "M3u8Loader";
    //Defines the parsing site
    private String m_strM3u8Url = null;

    /**
     * Distinct variant bandwidths in the order found; DownloadM3u8File sorts them ascending, and
     * GetBandwith hands out this same list.
     */
    protected List<Long> m_aryBandWidth = new ArrayList<Long>();

    /**
     * Variant segments keyed by bandwidth; a repeated BANDWIDTH reuses its entry, so a later URI
     * line overwrites that entry's URL.
     */
    protected HashMap<Long, HLSSegment> m_mapSegment = new HashMap<Long, HLSSegment>();
    /**
     * Last segment looked up; the getters reassign it, so it reflects the latest call rather than
     * a fixed choice.
     */
    protected HLSSegment m_curSegment = null;
    /**
     * Bandwidth whose variant supplies the clips: first the first variant seen, then the highest
     * one not above GetMaxRate.
     */
    protected long m_lDefaultRate = 0;

    /**
     * Cache root plus a slash; Init appends the code and another slash, and index.m3u8 and the
     * clip file names are built under it.
     */
    String DOWNLOAD_DIRECTORY = GlobalVar.GetM3u8CacheDir().toString() + "/";
    String m_strLocalFileHead = "Bestv_Http-10-";
    int m_nClipCount = 0;
    /**
     * Stays empty until onLoadEnd sets the directory-and-count prefix.
     */
    String m_localFilePath = "";


    @Override
    public void Clear() {
        m_nClipCount = 0;
        m_aryBandWidth.clear();

        // Each segment is released before the map is emptied; bStop and DOWNLOAD_DIRECTORY are
        // left as they are, so a stopped loader stays stopped.
        for( HLSSegment seg : m_mapSegment.values() )
        {
            seg.Release();
        }

        m_mapSegment.clear();
        m_curSegment = null;
        m_lDefaultRate = 0;
        m_localFilePath = "Bestv_Http-10-";
    }

    private boolean bStop = false;


    @Override
    public void Stop(){
        // The read loops check this between lines, so a blocked read still waits out its 5 s
        // timeout; nothing in this class clears it again.
        bStop = true;
    }

    @Override
    public void Init(String strURL, String strCode){


        // Each code gets its own subdirectory; this appends to the field, so the path carries into
        // every later file name.
        DOWNLOAD_DIRECTORY += strCode + "/";

        File fCacheDir = new File(DOWNLOAD_DIRECTORY);
        if( fCacheDir == null || (!fCacheDir.exists() && !fCacheDir.mkdirs()) ) {
            fCacheDir = GlobalVar.g_Context.getCacheDir();
        }

        // The success result is dropped; callers see a failed load as GetURL returning null or
        // GetClipCounts returning 0.
        DownloadM3u8File(strURL);
    }

    @Override
    public List<Long> GetBandwith() {
        return m_aryBandWidth;
    }

    //根据硬件条件,获取此次视频最适合播放的速率
    private boolean DownloadM3u8File(String InputURL) {

        m_strM3u8Url = InputURL;

        GetMainData(m_strM3u8Url);

        if( !bStop ) {
            // Ascending order lets the backward scan stop at the highest bandwidth within the cap.
            // Example: found 1500000, 400000, 800000 sorts to [400000, 800000, 1500000]; cap
            // 819200 picks 800000.
            Collections.sort(m_aryBandWidth);

            long maxRate = StrategyAssRateByHardwareInfo.GetMaxRate();

            // If every bandwidth exceeds the cap, m_lDefaultRate keeps the first variant listed in
            // the playlist.
            for( int i = m_aryBandWidth.size() - 1 ; i >= 0 ; i-- ) {
                if( m_aryBandWidth.get(i) <= maxRate ) {
                    m_lDefaultRate = m_aryBandWidth.get(i);
                    break;
                }
            }
        }

        boolean bSuccess = false;
        // Empty when the master playlist held no #EXT-X-STREAM-INF line or could not be read.
        if (m_mapSegment != null && m_mapSegment.size() > 0)
        {
            if( !bStop ) {
                // onLoadEnd needs m_curSegment, so it runs only after onLoadDefaultSubData found a
                // segment.
                if (onLoadDefaultSubData()) {
                    //Calculate file name rules
                    onLoadEnd();
                    bSuccess = true;
                }
            }
        }else{
            Debug.Err(TAG, "Not Found Segment Data.");
        }
        return bSuccess;
    }

    //Load the default sub-resource file
    protected boolean onLoadDefaultSubData(){
        boolean bSuccess = false;
        try {
            this.m_curSegment = this.m_mapSegment.get(m_lDefaultRate);
            if( this.m_curSegment == null ){
                bSuccess = false;
            }else{
                this.GetSubData(m_curSegment.m_strM3u8Url, m_curSegment);
                // GetSubData catches its own errors, so true means only that a segment existed,
                // not that its playlist loaded.
                bSuccess = true;
            }
        }catch( Exception e0 ){
            bSuccess = false;
        }
        return bSuccess;
    }
    //Calculate further information when all data is loaded
    protected void onLoadEnd(){
        m_nClipCount = m_curSegment.GetClipCount();
        // Example: 120 clips gives DOWNLOAD_DIRECTORY + m_strLocalFileHead + "120-", to which
        // GetFilenameByClipIndex adds a 1-based number and the suffix.
        m_localFilePath = DOWNLOAD_DIRECTORY + m_strLocalFileHead + m_nClipCount +  "-";
    }

    //Parser state while reading playlist lines
    enum ParseStep{
        ParseStep_None,
        /**
         * Set by an #EXT-X-STREAM-INF line; the next non-tag line is taken as that variant's URI.
         */
        ParseStep_Main_WaitForBindWidthData,
        /**
         * Set by an #EXTINF line; the next non-tag line is taken as a clip URI.
         */
        ParseStep_Sub_WaitForClipData
    }

    /**
     * Next clip index, shared with onFoundSubClipData; GetSubData resets it to 0 so each
     * playlist's clips start at 0.
     */
    long m_tmp_lClipIndex = 0;
    protected ParseStep m_Step = ParseStep.ParseStep_None;
    //Read data from the parent file
    protected void GetMainData(String strUrl)
    {
        HttpURLConnection hConn = null;
        InputStream fStream = null;
        InputStreamReader fReader = null;
        BufferedReader reader = null;
        long lTmpBandWidth = 0;
        String strReDirectPath = "";

        Debug.Err(TAG, strUrl);

        try {
            Debug.Err(TAG, strUrl);
            URL url = new URL(strUrl);
            hConn = (HttpURLConnection)url.openConnection();
            // 3 s to connect, 5 s per read; a timeout throws and ends parsing, keeping what was
            // already stored.
            hConn.setConnectTimeout(3 * 1000);
            hConn.setReadTimeout(5000);

            fStream = hConn.getInputStream();
            //  for redirection: to get  the url after redirection
            URL urlReDirect = hConn.getURL();

            // Built from the URL after redirects, its port kept. Query and fragment are dropped, so
            // relative variant URIs resolve against the final location.
            strReDirectPath = urlReDirect.getProtocol() + "://" + urlReDirect.getAuthority() + urlReDirect.getPath();

            Debug.Err(TAG, "" + urlReDirect.getRef());
            Debug.Err(TAG, "" + urlReDirect.getQuery());
            Debug.Err(TAG, "" + urlReDirect.getAuthority());
            Debug.Err(TAG, "" + urlReDirect.getFile());
            Debug.Err(TAG, "" + strReDirectPath);

            strReDirectPath = strReDirectPath.substring(0, strReDirectPath.lastIndexOf("/") + 1);

            Debug.Err(TAG, strReDirectPath);

            fReader = new InputStreamReader(fStream);

            reader = new BufferedReader(fReader);

            String strLine = "";
            lTmpBandWidth = 0;

            // A line containing #EXT anywhere counts as a tag; every other line, blank ones too,
            // goes to the URI handler, which ignores it unless a STREAM-INF is pending.
            while ( (strLine = reader.readLine()) != null && !bStop ) {
                if( strLine.indexOf("#EXT") >= 0 ){
                    //Get the bandwidth of the media file
                    lTmpBandWidth = onFoundBindWidthInfo(strLine);
                }else{
                    //Get the url of the media file
                    onFoundBindWidthData(strLine, lTmpBandWidth, strReDirectPath);
                }
            }
        } catch (Exception e){
            // Any failure, such as a bad BANDWIDTH value or URI, ends the loop but keeps the
            // variants parsed so far.
            e.printStackTrace();
        } finally {
            if (reader != null){
                try {
                    reader.close();
                }catch( IOException e ){
                    e.printStackTrace();
                }
            }
            if (fReader != null){
                try {
                    fReader.close();
                }catch( IOException e ){
                    e.printStackTrace();
                }
            }
            if (fStream != null){
                try {
                    fStream.close();
                }catch( IOException e ){
                    e.printStackTrace();
                }
            }
            if( hConn != null ) {
                hConn.disconnect();
            }
        }
    }

    //Gets the bandwidth of the current media
    protected long onFoundBindWidthInfo( String strData ){
        long lBandWidth = 0;
        if( strData.indexOf("#EXT-X-STREAM-INF:") >= 0 ){
            this.m_Step = ParseStep.ParseStep_Main_WaitForBindWidthData;
            // Example: "...,BANDWIDTH=800000,RESOLUTION=640x360" yields
            // "800000,RESOLUTION=640x360", cut at the comma to 800000.
            String strBandWidth = strData.substring(strData.indexOf("BANDWIDTH=") + 10);
            // Further attributes may follow the bandwidth value
            int nComma = strBandWidth.indexOf(",");
            if( nComma >= 0 ){
                strBandWidth = strBandWidth.substring(0, nComma);
            }
            // parseInt accepts only int-range digits; anything else throws out to GetMainData's
            // catch.
            lBandWidth = Integer.parseInt(strBandWidth);

            HLSSegment tmpSegment = this.m_mapSegment.get(lBandWidth);
            if( tmpSegment == null ){
                // The first new variant becomes the default until DownloadM3u8File applies the
                // hardware cap.
                if( this.m_mapSegment.size() == 0 ){
                    this.m_lDefaultRate = lBandWidth;
                }
                tmpSegment = new HLSSegment(lBandWidth);
                this.m_aryBandWidth.add(lBandWidth);
                this.m_mapSegment.put(lBandWidth, tmpSegment);
            }
        }else{
            // Any other tag clears the pending step, so a tag between STREAM-INF and its URI
            // leaves that variant without a URL.
            this.m_Step = ParseStep.ParseStep_None;
        }

        return lBandWidth;
    }

    //Get the url of the sub-resource file
    protected void onFoundBindWidthData(String strData, long m_lCurBandWidth, String strReDirectPath ) throws MalformedURLException {
        if( this.m_Step == ParseStep.ParseStep_Main_WaitForBindWidthData ){
            HLSSegment tmpSegment = this.m_mapSegment.get(m_lCurBandWidth);
            if( tmpSegment != null ){
                // The variant URI is resolved against the master playlist's directory; an absolute
                // or root-relative one keeps its own host or path.
                tmpSegment.m_strM3u8Url = new URL(new URL(strReDirectPath), strData).toString();
                // Directory of the variant playlist, which GetURLByClipIndex uses to resolve
                // relative clip URIs.
                tmpSegment.m_strUrlPath = tmpSegment.m_strM3u8Url.substring(0, tmpSegment.m_strM3u8Url.lastIndexOf("/") + 1);
                Debug.Warn(TAG, "seg.m_lBandWidth = " + tmpSegment.m_lBandWidth);
                Debug.Warn(TAG, "seg.m_strM3u8Url = " + tmpSegment.m_strM3u8Url);
            }
            // One URI a variant: later lines wait for the next STREAM-INF.
            this.m_Step = ParseStep.ParseStep_None;
        }
    }
    @Override
    public String GetURLByRate(long m_lCurRate) {
        String strReturnURL = null;
        try {
        Debug.Warn(TAG, "GetURLByRate:[" + String.valueOf(m_lCurRate) + "]");
        // Points m_curSegment at the requested rate's segment, or null for an unknown rate;
        // m_lDefaultRate is untouched, so clip lookups still use the default variant.
        m_curSegment = this.m_mapSegment.get(m_lCurRate);
        strReturnURL = (m_curSegment == null) ? null : m_curSegment.m_strM3u8Url;
        }catch(NullPointerException e){}
        return strReturnURL;
    }

    @Override
    public String GetURLByClipIndex(int nIndex){
        String strReturnURL = null;
        try {
            Debug.Warn(TAG, "GetURLByClipIndex: " + String.valueOf(nIndex) + " : speed[" + String.valueOf(m_lDefaultRate) + "]");

            // Uses m_lDefaultRate, not the rate from GetURLByRate; if no segment exists for it,
            // the next line throws NullPointerException and null is returned.
            m_curSegment = this.m_mapSegment.get(m_lDefaultRate);
            // Fetches the variant playlist on first use, or again after a load that failed or was
            // stopped.
            if( !m_curSegment.m_bInited ){
                GetSubData(m_curSegment.m_strM3u8Url, m_curSegment);
            }
            // Zero-based index. Out-of-range values return null. A clip URI is resolved against
            // its playlist's directory; an absolute or root-relative one keeps its own host or path.
            if( nIndex >= 0 && nIndex < this.m_curSegment.GetClipCount() ){
                String strVal = this.m_curSegment.GetClipValue(nIndex);
                strReturnURL = (strVal == null) ? null :  new URL(new URL(m_curSegment.m_strUrlPath), strVal).toString();
            }
        }catch(NullPointerException e){
        }catch(MalformedURLException e){}
        return strReturnURL;
    }

    protected void onFoundSubClipInfo(String strData, HLSSegment mSegment){

        // Any other tag between #EXTINF and its URI clears the step, and that URI line is then not
        // recorded as a clip.
        if( strData.indexOf("#EXTINF:") >= 0 ){
            this.m_Step = ParseStep.ParseStep_Sub_WaitForClipData;
        }else{
            this.m_Step = ParseStep.ParseStep_None;
        }
    }

    protected void onFoundSubClipData(String strData, HLSSegment mSegment){
        if( this.m_Step == ParseStep.ParseStep_Sub_WaitForClipData ){
            // Indexes count up from 0 in playlist order.
            mSegment.AddValue(m_tmp_lClipIndex, 10, strData);
            m_tmp_lClipIndex++;
            // One URI a clip: later lines wait for the next EXTINF.
            this.m_Step = ParseStep.ParseStep_None;
        }
    }

    protected void GetSubData(String strUrl, HLSSegment mSegment) {
        HttpURLConnection hConn = null;
        InputStream fStream = null;
        InputStreamReader fReader = null;
        BufferedReader reader = null;
        FileOutputStream m3u8File = null;
        m_tmp_lClipIndex = 0;

        try {

            URL url = new URL(strUrl);
            hConn = (HttpURLConnection)url.openConnection();
            hConn.setConnectTimeout(3 * 1000);
            hConn.setReadTimeout(5000);

            fStream = hConn.getInputStream();
            fReader = new InputStreamReader(fStream);
            reader = new BufferedReader(fReader);

            // Opened without append, so each load replaces the previous index.m3u8 in this
            // directory.
            m3u8File = new FileOutputStream(DOWNLOAD_DIRECTORY	+ "index.m3u8");

            String strLine = "";

            while ( (strLine = reader.readLine()) != null && !bStop ) { // read every line

                if( strLine.indexOf("#EXT") >= 0 ){
                    //Clip info line
                    this.onFoundSubClipInfo(strLine, mSegment);
                }else{
                    //Get the url of the media file
                    this.onFoundSubClipData(strLine, mSegment);
                }

                // Every line, tags and URIs alike, is copied verbatim with a newline ending.
                m3u8File.write((strLine + "\n").getBytes());
            }

            // Only a fully read playlist marks the segment loaded; an exception skips this, so
            // GetURLByClipIndex will fetch it again.
            if( !bStop ) {
                mSegment.m_bInited = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (m3u8File != null){
                try {
                    m3u8File.close();
                }catch( IOException e ){
                    e.printStackTrace();
                }
            }
            if (reader != null){
                try {
                    reader.close();
                }catch( IOException e ){
                    e.printStackTrace();
                }
            }
            if (fReader != null){
                try {
                    fReader.close();
                }catch( IOException e ){
                    e.printStackTrace();
                }
            }
            if (fStream != null){
                try {
                    fStream.close();
                }catch( IOException e ){
                    e.printStackTrace();
                }
            }
            if( hConn != null ) {
                hConn.disconnect();
            }

            // A stopped load deletes its partial copy, after the file stream above has been
            // closed.
            if( bStop ) {
                File f = new File(DOWNLOAD_DIRECTORY + "index.m3u8");
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }

    @Override
    public String GetFilenameByClipIndex(int nIndex){
        // Clip indices are 0-based but file numbers 1-based: index 0 with a "...-120-" prefix
        // gives "...-120-1" plus the cache suffix.
        return m_localFilePath + String.valueOf(nIndex + 1) + GlobalVar.GetM3u8CacheFileSuffix();
    }

    @Override
    public int GetClipCounts(){
        int nCount = 0;
        try{
            this.m_curSegment = this.m_mapSegment.get(m_lDefaultRate);
            // 0 when no segment exists for the default rate.
            nCount = (this.m_curSegment == null) ? 0 : this.m_curSegment.GetClipCount();
        }catch(Exception e){
            nCount = 0;
        }
        return nCount;
    }

    @Override
    public String GetURL(){
        String strUrl = null;
        try{
            // With an empty map m_curSegment is kept as it is, which after Clear is null.
            if( this.m_mapSegment != null && !this.m_mapSegment.isEmpty() ) {
                this.m_curSegment = this.m_mapSegment.get(m_lDefaultRate);
            }
            strUrl = (this.m_curSegment == null) ? null : this.m_curSegment.m_strM3u8Url;
        }catch(Exception e){
            strUrl = null;
        }
        return strUrl;
    }


}
