/*
 * Turns a media metadata string into a MetadataTable protobuf and serves it to the player layer.
 * The constructor accepts either JSON or Base64-encoded protobuf bytes. JSON goes through
 * parseJsonMetadata, which maps it field by field into a MetadataTable builder, and the bytes are
 * parsed directly. Both paths end in the single metadata field that every other method reads.
 * Simple getters expose title, duration, DASH and H6 manifests, license servers and similar
 * values, while list getters turn repeated protobuf fields into Caption, Chapter and Posters
 * objects. buildPlayerOption copies the stored player options into a builder, applies caller
 * overrides from a parameter map, and packs controls, chapters, captions, posters and caption
 * styles into one PlayerOption.
 */
package com.ralronia.aegis.core.metadata;

import android.util.Log;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralronia.PlaybackInfo;
import com.ralronia.PlaybackInfo.CaptionGlobalStyles;
import com.ralronia.PlaybackInfo.Captions;
import com.ralronia.PlaybackInfo.Chapters;
import com.ralronia.PlaybackInfo.CollapseSettings;
import com.ralronia.PlaybackInfo.DASH;
import com.ralronia.PlaybackInfo.ErrorMessage;
import com.ralronia.PlaybackInfo.ErrorMessageLanguage;
import com.ralronia.PlaybackInfo.H6;
import com.ralronia.PlaybackInfo.MessageDirection;
import com.ralronia.PlaybackInfo.MetadataTable;
import com.ralronia.PlaybackInfo.PlayerConfigOptions;
import com.ralronia.PlaybackInfo.QualityLabels;
import com.ralronia.PlaybackInfo.QualityTrackLabels;
import com.ralronia.PlaybackInfo.TechOptions;
import com.ralronia.aegis.core.text.json.JsonCheck;
import com.ralronia.aegis.core.t.Logger;
import com.ralronia.aegis.core.util.StringTransform;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is final and holds one final field, so a parser's answers never change after
 * construction; reading different metadata needs a new instance.
 */
public final class MetaParser {

    /**
     * Set once in the constructor from either input format. When a section such as dash or h6 was
     * never set, protobuf getters return its default instance, so callers see empty strings, zeros
     * and false rather than null.
     */
    private final MetadataTable metadata;

    /**
     * Chooses the format with JsonCheck.isJson: JSON goes through parseJsonMetadata, and anything
     * else is Base64-decoded and parsed as MetadataTable bytes. Malformed protobuf, malformed JSON
     * and bad Base64 are all rethrown as InvalidMetaException with the cause attached; Guava's
     * BaseEncoding reports bad Base64 as IllegalArgumentException. SneakyThrows lets checked
     * exceptions leave without a throws clause.
     */
    @SneakyThrows
    public MetaParser(String metaString) {
        try {
            if (JsonCheck.isJson(metaString)) {
                metadata = parseJsonMetadata(metaString);
            } else {
                metadata = MetadataTable.parseFrom(BaseEncoding.base64().decode(metaString));
            }

        } catch (InvalidProtocolBufferException | JSONException | IllegalArgumentException e) {
            throw new InvalidMetaException("Invalid meta data", e);
        }
    }

    /**
     * Appends one Caption per stored caption entry to the caller's list and returns that same
     * list. A null list returns null. An empty caption list also returns null even when a list was
     * passed, so buildPlayerOption can hand PlayerOption a null caption list.
     */
    @SuppressWarnings("rawtypes")
    public ArrayList getCaptions(ArrayList captions) {
        if (captions == null) return null;
        List<Captions> captionList = metadata.getCaptionsList();
        if (captionList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < captionList.size(); i++) {
            boolean isDefault = captionList.get(i).getIsDefault();
            String captionName = null;
            // If reading the name fails, the error is logged and the caption is still added, with
            // a null name.
            try {
                captionName = captionList.get(i).getCaptionName();
            } catch (Exception e) {
                Logger.error("MetaParser", Log.getStackTraceString(e));
            }
            captions.add(new Caption(captionList.get(i).getUrl(), captionList.get(i).getLang(), captionList.get(i).getLabel(), isDefault, captionName));
        }
        return captions;
    }

    /**
     * Widens the stored float. For JSON input without aspectRatio, optDouble yields NaN, so this
     * returns NaN rather than zero.
     */
    public Double getAspectRatio() {
        return (double) metadata.getAspectRatio();
    }

    public String getDescription() {
        return metadata.getDescription();
    }

    public int getDesiredBitrate() {
        return metadata.getDesiredBitrate();
    }

    /**
     * The stored duration is in seconds. Multiplying by 1000L does the arithmetic in long, e.g. 90
     * becomes 90000, and large values do not wrap around as int.
     */
    public long getDurationMillis() {
        return metadata.getDuration()*1000L;
    }

    /**
     * Reads from the DASH section, so it is false when no dash section was provided.
     */
    public boolean isEnforceHardwareAttestation() {
        return metadata.getDash().getEnforceHardwareAttestation();
    }

    /**
     * Copies the DASH errorCodesAL3 values into a new list. If reading them throws, the error is
     * logged and an empty list is returned.
     */
    @SuppressWarnings("rawtypes")
    public ArrayList getErrorCodes() {
        ArrayList errorCodes = new ArrayList();
        try {
            List<Integer> codes = metadata.getDash().getErrorCodesAL3List();
            errorCodes.addAll(codes);
        } catch (Exception e) {
            Logger.error("MetaParser", Log.getStackTraceString(e));
        }
        return errorCodes;
    }

    /**
     * Joins the fallback license servers with a comma after every entry, the last one included:
     * ["a", "b"] becomes "a,b," and an empty list becomes an empty string.
     */
    public String getFallbackLicenseServers() {
        DASH dash = metadata.getDash();
        List <String> flsList = dash.getFallbackLicenseServersList();
        StringBuilder fls = new StringBuilder();
        for (String element : flsList) {
            fls.append(element).append(",");
        }
        return fls.toString();
    }

    public String getIntegrityCloudId() {
        return metadata.getIntegrityCloudId();
    }

    /**
     * Holds the message language parsed from the JSON language object, or the default instance
     * when none was given.
     */
    public ErrorMessageLanguage getLanguage() {
        return metadata.getLanguage();
    }

    /**
     * Decodes the DASH manifest bytes as UTF-8; the result is an empty string when no dash section
     * exists.
     */
    public String getDashManifest() {
        return metadata
                .getDash()
                .getManifest()
                .toStringUtf8();
    }

    /**
     * Decodes the H6 manifest bytes as UTF-8; the result is an empty string when no h6 section
     * exists.
     */
    public String getH6Manifest() {
        return metadata
                .getH6()
                .getManifest()
                .toStringUtf8();
    }

    public String getVersion() {
        return metadata.getVersion();
    }

    /**
     * Returns null when the DASH mpd bytes are empty. Otherwise the UTF-8 text passes through
     * StringTransform.decode and then StringTransform.toText. parseJsonMetadata never sets
     * mpdString, so JSON input always gives null here.
     */
    public String getMpd() {
        if (!metadata.getDash().getMpdString().isEmpty()) {
            String mpdString = metadata.getDash().getMpdString().toStringUtf8();
            if (mpdString.isEmpty()) {
                return null;
            }

            return StringTransform.toText(StringTransform.decode(mpdString));
        }
        return null;
    }

    /**
     * Returns poster URLs in the protobuf list's order; the array has one slot per poster, so it
     * has length zero when there are none.
     */
    public String[] getPosterUrls() {
        List<PlaybackInfo.Posters> posterList = metadata.getPostersList();
        String[] urls = new String[posterList.size()];
        for (int i = 0; i < posterList.size(); i++) {
            urls[i] = posterList.get(i).getUrl();
        }
        return urls;
    }

    /**
     * Builds a fresh list of Posters, each from url and height, on every call. buildPlayerOption
     * can therefore append to the result without touching the metadata.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ArrayList getPosters() {
        List<PlaybackInfo.Posters> posterList = metadata.getPostersList();
        ArrayList posters = new ArrayList();
        for (int i = 0; i < posterList.size(); i++) {
            posters.add(new Posters(posterList.get(i).getUrl(), posterList.get(i).getHeight()));
        }
        return posters;
    }

    /**
     * Maps each stored tech number back to its name, the reverse of techOptionNumber. The array
     * has one slot per stored value. A value that matches none of the five branches, such as cbcsi
     * or a hash value from an unknown JSON name, leaves its slot null.
     */
    public String[] getTechs(){
        List<Integer> techValue = metadata.getTechValueList();
        String[] techs = new String[techValue.size()];
        for (int i = 0; i < techValue.size(); i++) {
            if(techValue.get(i) == TechOptions.dash.getNumber()){
                techs[i] = "dash";
            } else if (techValue.get(i) == TechOptions.hlse.getNumber()) {
                techs[i] = "hlse";
            } else if (techValue.get(i) == TechOptions.h6.getNumber()) {
                techs[i] = "h6";
            } else if (techValue.get(i) == TechOptions.h1.getNumber()) {
                techs[i] = "h1";
            } else if (techValue.get(i) == TechOptions.zen.getNumber()) {
                techs[i] = "zen";
            }
        }
        return techs;
    }

    public String getTitle() {
        return metadata.getTitle();
    }

    /**
     * Returns the single license server string kept in DASH. With JSON input this is the value of
     * one key from the licenseServers object, because parseJsonMetadata overwrites it for each
     * key.
     */
    public String getLicenseServers() {
        return metadata
                .getDash()
                .getLicenseServers();
    }

    /**
     * Reads from the builder rather than from the stored metadata, so an enableSaveOffline
     * override already applied in buildPlayerOption is seen here.
     */
    private Boolean getSaveOffline(PlayerConfigOptions.Builder optionsBuilder) {
        return optionsBuilder.getEnableSaveOffline();
    }

    /**
     * Maps a collapseInSettings name to its CollapseSettings number for the JSON parser. Names are
     * case-sensitive. An unknown name is stored as its String.hashCode, so it survives parsing but
     * matches none of the branches in toCollapseNames.
     */
    private static int collapseSettingNumber(String collapseSetting) {
        switch (collapseSetting) {
            case "chapters": {
                return CollapseSettings.chapters.getNumber();
            }
            case "captions": {
                return CollapseSettings.captions.getNumber();
            }
            case "speed": {
                return CollapseSettings.speed.getNumber();
            }
            case "quality": {
                return CollapseSettings.quality.getNumber();
            }
            case "captionSearch": {
                return CollapseSettings.captionSearch.getNumber();
            }
            case "saveOffline": {
                return CollapseSettings.saveOffline.getNumber();
            }
            default:
                return collapseSetting.hashCode();
        }
    }

    /**
     * Maps a tech name to its TechOptions number. Six names are matched, case-sensitively, and any
     * other name, such as "DASH" in upper case, falls back to its String.hashCode.
     */
    private static int techOptionNumber(String param) {
        if ("dash".equals(param)) return TechOptions.dash.getNumber();
        if ("hlse".equals(param)) return TechOptions.hlse.getNumber();
        if ("h6".equals(param)) return TechOptions.h6.getNumber();
        if ("h1".equals(param)) return TechOptions.h1.getNumber();
        if ("zen".equals(param)) return TechOptions.zen.getNumber();
        if ("cbcsi".equals(param)) return TechOptions.cbcsi.getNumber();
        return param.hashCode();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public ArrayList getChapters(ArrayList chapters) {
        if (chapters == null) return null;
        List<Chapters> chapterList = metadata.getChaptersList();
        for (int i = 0; i < chapterList.size(); i++) {
            // These defaults apply when a getter throws: the error is logged and the chapter is
            // still added, with an empty title or a start time of 0.
            String title = "";
            int startTime = 0;
            try {
                title = chapterList.get(i).getTitle();
            } catch (Exception e) {
                Logger.error("MetaParser", Log.getStackTraceString(e));
            }
            try {
                startTime = chapterList.get(i).getStartTime();
            } catch (Exception e) {
                Logger.error("MetaParser", Log.getStackTraceString(e));
            }
            chapters.add(new Chapter(title, startTime));
        }
        return chapters;
    }

    /**
     * Converts the JSON form into the same MetadataTable the Base64 path produces, so every getter
     * works on either input. Scalars use opt lookups, so missing keys become empty strings, 0 or
     * false. Arrays and objects are read only when they are present with the right JSON type. The
     * JSONObject constructor throws JSONException on malformed text, and the constructor turns
     * that into InvalidMetaException.
     */
    MetadataTable parseJsonMetadata(String jsonMeta) throws JSONException {
        MetadataTable.Builder metaTable = MetadataTable.newBuilder();

        JSONObject metaJson = new JSONObject(jsonMeta);

        // top-level elements all optional
        metaTable.setTitle(metaJson.optString("title"));
        metaTable.setDescription(metaJson.optString("description"));
        metaTable.setDuration(metaJson.optInt("duration"));
        // optDouble returns NaN for a missing key, so an absent aspectRatio is stored as NaN, not
        // 0.
        metaTable.setAspectRatio((float) metaJson.optDouble("aspectRatio"));
        metaTable.setDesiredBitrate(metaJson.optInt("desiredBitrate"));
        metaTable.setIntegrityCloudId(metaJson.optString("integrityCloudId"));
        // Branding defaults to true when the key is missing, unlike the other booleans.
        // toCollapseNames reads it to decide whether to add aboutPlayer.
        metaTable.setRalroniaBranding(metaJson.optBoolean("ralroniaBranding", true));
        metaTable.setScrubbingPreviewUrl(metaJson.optString("scrubbingPreviewUrl", ""));
        metaTable.setEmbedUrlBytes(ByteString.copyFromUtf8(metaJson.optString("embedUrl")));
        metaTable.setAudioOnly(metaJson.optBoolean("audioOnly"));
        metaTable.setVersion(metaJson.optString("version"));

        // array/object elements

        // tech
        JSONArray techArray = metaJson.optJSONArray("tech");
        // Each tech name becomes its enum number through techOptionNumber, and unknown names are
        // kept as hash values; the list keeps the JSON order.
        if (techArray != null) {
            for (int i = 0; i < techArray.length(); i++) {
                String tech = techArray.optString(i);
                int techNumber = techOptionNumber(tech);
                metaTable.addTechValue(techNumber);
            }
        }

        // hostnames
        JSONArray hostnamesArray = metaJson.optJSONArray("hostnames");
        if (hostnamesArray != null) {
            for (int i = 0; i < hostnamesArray.length(); i++) {
                String hostname = hostnamesArray.optString(i);
                metaTable.addHostnames(hostname);
            }
        }

        // dash
        JSONObject dashJson = metaJson.optJSONObject("dash");
        // The dash section is attached only when a dash object exists. Otherwise getDash returns
        // the default instance, and every DASH getter yields an empty or false value.
        DASH.Builder dash = DASH.newBuilder();
        if (dashJson != null) {
            dash.setManifest(ByteString.copyFromUtf8(dashJson.optString("manifest")));

            JSONArray errorCodesAL3JsonArray = dashJson.optJSONArray("errorCodesAL3");
            if (errorCodesAL3JsonArray != null) {
                for (int i = 0; i < errorCodesAL3JsonArray.length(); i++) {
                    // optInt turns a non-numeric entry into 0 rather than failing the parse.
                    int errorCode = errorCodesAL3JsonArray.optInt(i);
                    dash.addErrorCodesAL3(errorCode);
                }
            }

            // Every key of licenseServers writes the same single field, so only one value remains:
            // the one from whichever key the iterator returns last.
            JSONObject lsJson = dashJson.optJSONObject("licenseServers");
            if (lsJson != null) {
                Iterator<String> keys = lsJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String ls = lsJson.optString(key);
                    dash.setLicenseServers(ls);
                }
            }

            // Fallback servers are stored in JSON order; getFallbackLicenseServers later joins
            // them into one string.
            JSONArray flsArray = dashJson.optJSONArray("fallbackLicenseServers");
            if (flsArray != null) {
                for (int i = 0; i < flsArray.length(); i++) {
                    String serverUrl = flsArray.optString(i);
                    dash.addFallbackLicenseServersBytes(ByteString.copyFromUtf8(serverUrl));
                }
            }

            dash.setEnforceL3Config(dashJson.optBoolean("enforceL3Config"));
            dash.setEnforceHardwareAttestation(dashJson.optBoolean("enforceHardwareAttestation"));

            dash.setAllowSafetyDetect(dashJson.optBoolean("allowSafetyDetect"));

            metaTable.setDash(dash.build());
        }

        // h6
        JSONObject h6Json = metaJson.optJSONObject("h6");
        H6.Builder h6 = H6.newBuilder();
        // Only the manifest is read for h6, and getH6Manifest returns it as UTF-8 text.
        if (h6Json != null) {
            h6.setManifest(ByteString.copyFromUtf8(h6Json.optString("manifest")));
            metaTable.setH6(h6.build());
        }

        // chapters
        if (metaJson.has("chapters")) {
            // has() is also true when the value is not an array; in that case optJSONArray returns
            // null, so the null check is still needed.
            JSONArray chaptersArray = metaJson.optJSONArray("chapters");
            if (chaptersArray != null) {
                for (int i = 0; i < chaptersArray.length(); i++) {
                    // The title defaults to an empty string and startTime to 0 when a key is
                    // missing from a chapter object.
                    JSONObject chapterJson = chaptersArray.optJSONObject(i);
                    Chapters.Builder chapterBuilder = Chapters.newBuilder();
                    chapterBuilder.setTitle(chapterJson.optString("title"));
                    chapterBuilder.setStartTime(chapterJson.optInt("startTime"));
                    metaTable.addChapters(chapterBuilder.build());
                }
            }
        }

        // posters
        if (metaJson.has("posters")) {
            JSONArray postersArray = metaJson.optJSONArray("posters");
            if (postersArray != null) {
                for (int i = 0; i < postersArray.length(); i++) {
                    // The url defaults to an empty string and height to 0 when a key is missing
                    // from a poster object.
                    JSONObject posterJson = postersArray.optJSONObject(i);
                    PlaybackInfo.Posters.Builder posterBuilder = PlaybackInfo.Posters.newBuilder();
                    posterBuilder.setUrl(posterJson.optString("url"));
                    posterBuilder.setHeight(posterJson.optInt("height"));
                    metaTable.addPosters(posterBuilder.build());
                }
            }
        }


        // player config
        JSONObject playerConfigJson = metaJson.optJSONObject("playerConfig");
        // The player config, id and theme included, is attached to the table only inside the
        // options branch below. A playerConfig object without an options object therefore leaves
        // the stored config at its default.
        PlaybackInfo.PlayerConfig.Builder playerConfigBuilder = PlaybackInfo.PlayerConfig.newBuilder();
        if (playerConfigJson != null) {
            playerConfigBuilder.setId(ByteString.copyFromUtf8(playerConfigJson.optString("id")));
            playerConfigBuilder.setTheme(ByteString.copyFromUtf8(playerConfigJson.optString("theme")));

            // options
            JSONObject optionsJson = playerConfigJson.optJSONObject("options");
            PlayerConfigOptions.Builder optionsBuilder = PlayerConfigOptions.newBuilder();
            if (optionsJson != null) {
                // collapseInSettings names become enum numbers through collapseSettingNumber;
                // toCollapseNames later turns them back into strings.
                JSONArray collapseInSettingsJsonArray = optionsJson.optJSONArray("collapseInSettings");
                if (collapseInSettingsJsonArray != null) {
                    for (int i = 0; i < collapseInSettingsJsonArray.length(); i++) {

                        String collapseSetting = collapseInSettingsJsonArray.optString(i);
                        int collapseSettingNumber = collapseSettingNumber(collapseSetting);
                        optionsBuilder.addCollapseInSettingsValue(collapseSettingNumber);
                    }
                }
            }

            // The remaining options are read from the same object. A missing key gives false or
            // empty, except skipDuration, which defaults to 10 seconds.
            if (optionsJson != null) {
                JSONArray playbackSpeedOptionsJsonArray = optionsJson.optJSONArray("playbackSpeedOptions");
                if (playbackSpeedOptionsJsonArray != null) {
                    for (int i = 0; i < playbackSpeedOptionsJsonArray.length(); i++) {
                        // Speeds keep their JSON order. A non-numeric entry becomes NaN, because
                        // optDouble falls back to NaN.
                        optionsBuilder.addPlaybackSpeedOptions(playbackSpeedOptionsJsonArray.optDouble(i));
                    }
                }
                optionsBuilder.setPrimaryColor(ByteString.copyFromUtf8(optionsJson.optString("primaryColor")));
                optionsBuilder.setShowTimeText(optionsJson.optBoolean("showTimeText"));
                optionsBuilder.setShowPlayPauseBtn(optionsJson.optBoolean("showPlayPauseBtn"));
                optionsBuilder.setShowProgressBar(optionsJson.optBoolean("showProgressBar"));
                optionsBuilder.setShowSpeedControl(optionsJson.optBoolean("showSpeedControl"));
                optionsBuilder.setShowQualityControl(optionsJson.optBoolean("showQualityControl"));
                optionsBuilder.setShowCaptionsControl(optionsJson.optBoolean("showCaptionsControl"));
                optionsBuilder.setEnableCaptionSearch(optionsJson.optBoolean("enableCaptionSearch"));
                optionsBuilder.setShowFullScreen(optionsJson.optBoolean("showFullScreen"));
                optionsBuilder.setShowVolume(optionsJson.optBoolean("showVolume"));
                optionsBuilder.setShowForward(optionsJson.optBoolean("showForward"));
                optionsBuilder.setShowBackward(optionsJson.optBoolean("showBackward"));
                optionsBuilder.setShowReplayAtEnd(optionsJson.optBoolean("showReplayAtEnd"));
                optionsBuilder.setHideControlsOnPause(optionsJson.optBoolean("hideControlsOnPause"));
                optionsBuilder.setEnableLockControls(optionsJson.optBoolean("enableLockControls"));
                optionsBuilder.setEnableDoubleTapSkip(optionsJson.optBoolean("enableDoubleTapSkip"));
                optionsBuilder.setEnableAutoResumeLocal(optionsJson.optBoolean("enableAutoResumeLocal"));
                optionsBuilder.setConfirmBeforeAutoResume(optionsJson.optBoolean("confirmBeforeAutoResume"));
                // The value is in seconds; buildPlayerOption multiplies it by 1000, so the default
                // 10 becomes 10000.
                optionsBuilder.setSkipDuration(optionsJson.optInt("skipDuration", 10));
                optionsBuilder.setShowReplayAtEnd(optionsJson.optBoolean("showReplayAtEnd"));
                optionsBuilder.setShowScrubbingPreview(optionsJson.optBoolean("showScrubbingPreview"));
                optionsBuilder.setEnableChapters(optionsJson.optBoolean("enableChapters"));
                optionsBuilder.setEnablePiP(optionsJson.optBoolean("enablePiP"));
                optionsBuilder.setEnableChromecast(optionsJson.optBoolean("enableChromecast"));
                optionsBuilder.setShowCastWhenDeviceReady(optionsJson.optBoolean("showCastWhenDeviceReady"));
                optionsBuilder.setEnableReportBug(optionsJson.optBoolean("enableReportBug"));
                optionsBuilder.setEnableSaveOffline(optionsJson.optBoolean("enableSaveOffline"));

                // Quality conservation is fixed to false here, whatever the JSON says;
                // buildPlayerOption's parameter map can still set it on its own copy of the
                // options.
                optionsBuilder.setConserveQualityAcrossSession(false);
                optionsBuilder.setConserveSpeedAcrossSession(optionsJson.optBoolean("conserveSpeedAcrossSession"));
                optionsBuilder.setConserveSelectedCaptionLanguage(optionsJson.optBoolean("conserveSelectedCaptionLanguage"));
                optionsBuilder.setShowClearStorageOption(optionsJson.optBoolean("showClearStorageOption"));

                // optString returns the JSON text of a nested object as well, so
                // qualityTrackLabels may be given as an object or as a JSON string. Either way,
                // parseQualityTrackLabels parses it again.
                optionsBuilder.setQualityTrackLabels(parseQualityTrackLabels(optionsJson.optString("qualityTrackLabels")));
                // The whole options object is passed because the styles live in its nested
                // captionGlobalStyles object.
                optionsBuilder.setCaptionGlobalStyles(parseCaptionGlobalStyles(optionsJson));

                playerConfigBuilder.setOptions(optionsBuilder.build());
                metaTable.setPlayerConfig(playerConfigBuilder.build());
            }
        }

        // captions
        JSONArray captionsArray = metaJson.optJSONArray("captions");
        if (captionsArray != null) {
            for (int i = 0; i < captionsArray.length(); i++) {
                // Captions keep JSON order. getCaptions later reads url, lang, label, isDefault
                // and captionName; subtitleName is stored but not read by this class.
                JSONObject captionJson = captionsArray.optJSONObject(i);
                Captions.Builder captionBuilder = Captions.newBuilder();
                captionBuilder.setUrlBytes(ByteString.copyFromUtf8(captionJson.optString("url")));
                captionBuilder.setLang(captionJson.optString("lang"));
                captionBuilder.setLabel(captionJson.optString("label"));
                captionBuilder.setIsDefault(captionJson.optBoolean("isDefault"));
                captionBuilder.setCaptionName(captionJson.optString("captionName"));
                captionBuilder.setSubtitleName(captionJson.optString("subtitleName"));
                metaTable.addCaptions(captionBuilder.build());
            }
        }

        // error messages
        JSONArray errorMsgsJsonArray = metaJson.optJSONArray("errorMsgs");
        if (errorMsgsJsonArray != null) {
            for (int i = 0; i < errorMsgsJsonArray.length(); i++) {
                JSONObject errorMsgJson = errorMsgsJsonArray.optJSONObject(i);
                ErrorMessage.Builder errorMessageBuilder = ErrorMessage.newBuilder();

                // Each error message keeps its numeric codes in order, plus a message key and
                // default text that default to empty strings.
                JSONArray errorMsgCodesJsonArray = errorMsgJson.optJSONArray("codes");
                if (errorMsgCodesJsonArray != null) {
                    for (int j = 0; j < errorMsgCodesJsonArray.length(); j++) {
                        int code = errorMsgCodesJsonArray.optInt(j);
                        errorMessageBuilder.addCodes(code);
                    }
                }

                errorMessageBuilder.setMsgKey(errorMsgJson.optString("msgKey"));
                errorMessageBuilder.setMsgDefault(errorMsgJson.optString("msgDefault"));

                metaTable.addErrorMsgs(errorMessageBuilder.build());
            }
        }

        JSONObject languageJson = metaJson.optJSONObject("language");
        if (languageJson != null) {
            ErrorMessageLanguage.Builder errorMessageLanguage = ErrorMessageLanguage.newBuilder();

            // Any direction other than the exact string "rtl", a missing one included, becomes
            // ltr.
            errorMessageLanguage.setDirection("rtl".equals(languageJson.optString("direction")) ?
                    MessageDirection.rtl : MessageDirection.ltr);
            errorMessageLanguage.setId(languageJson.optString("id"));
            errorMessageLanguage.setHash(languageJson.optString("hash"));
            metaTable.setLanguage(errorMessageLanguage.build());
        }
        return metaTable.build();
    }

    /**
     * A non-empty caller value wins. Null or empty falls back to the stored scrubbingPreviewUrl,
     * which the JSON path defaults to an empty string.
     */
    public String getScrubbingPreviewUrlOr(String another) {
        if(another != null && !another.isEmpty()) {
            return another;
        }

        return metadata.getScrubbingPreviewUrl();
    }

    /**
     * Parses CSS-like padding such as "4px 8px" by splitting on "px" and trimming each piece. Four
     * values are copied in order. Two values a and b give [b, a, b, a], e.g. "4px 8px" gives [8,
     * 4, 8, 4], and one value fills all four slots. Any other count, and null or blank input,
     * leave all zeros. A piece that is not a number makes Float.valueOf throw
     * NumberFormatException, which buildCaptionStyles catches.
     */
    private static float[] parsePadding(String padding) {
        float[] output = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        if(padding != null && !padding.trim().isEmpty()) {
            List<Float> padSplit = new ArrayList<>();
            // split drops trailing empty strings, so the final "px" in "4px" yields just ["4"].
            for (String s: padding.trim().split("px")) {
                padSplit.add(Float.valueOf(s.trim()));
            }

            switch (padSplit.size()) {
                case 4:
                    output[0] = padSplit.get(0);
                    output[1] = padSplit.get(1);
                    output[2] = padSplit.get(2);
                    output[3] = padSplit.get(3);
                    break;
                case 2:
                    output[0] = padSplit.get(1);
                    output[1] = padSplit.get(0);
                    output[2] = padSplit.get(1);
                    output[3] = padSplit.get(0);
                    break;
                case 1:
                    output[0] = padSplit.get(0);
                    output[1] = padSplit.get(0);
                    output[2] = padSplit.get(0);
                    output[3] = padSplit.get(0);
                    break;
            }
        }
        return output;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public PlayerOption buildPlayerOption(String embedInfo, HashMap playerParameters) {
        return buildPlayerOption(embedInfo, playerParameters, "", null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public PlayerOption buildPlayerOption(String embedInfo, HashMap playerParameters, String scrubbingPreviewUrl) {
        return buildPlayerOption(embedInfo, playerParameters, scrubbingPreviewUrl, null);
    }

    /**
     * Options are copied from the stored player config into a builder and then overridden key by
     * key from playerParameters. Every later read of options goes through that builder, so the
     * overrides reach PlayerControls, toCollapseNames, getQualityTrackLabels and
     * buildCaptionStyles. The stored metadata is not changed, so repeated calls start from the
     * same base.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PlayerOption buildPlayerOption(String embedInfo, HashMap playerParameters, String scrubbingPreviewUrl, Posters playerPoster) {
        // toBuilder copies the message, which is why the overrides below do not alter metadata.
        PlaybackInfo.PlayerConfig.Builder playerConfigBuilder = metadata.getPlayerConfig().toBuilder();
        PlayerConfigOptions.Builder optionsBuilder = playerConfigBuilder.getOptions().toBuilder();

        // override player options from play params
        if (playerParameters != null) {
            // A key has to be a String equal to an option name; any other key matches no branch
            // and the entry is skipped.
            for (Object o : playerParameters.entrySet()) {
                // Each entry has its own try. A value of the wrong type throws ClassCastException,
                // and a null value throws NullPointerException when it is unboxed. Only that entry
                // is dropped, and the rest still apply.
                try {
                    Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) o;

                    if (entry.getKey() == null) {
                        continue;
                    }

                    // skipDuration is taken only as an Integer, in seconds; any other number type
                    // is ignored.
                    if (entry.getKey().equals("skipDuration") && entry.getValue() instanceof Integer) {
                        optionsBuilder.setSkipDuration((Integer) entry.getValue());
                    } else if (entry.getKey().equals("playbackSpeedOptions") && entry.getValue() instanceof List) {
                        List<Object> speedList = (List<Object>) entry.getValue();
                        // A supplied list replaces the stored speeds entirely. Double, Float and
                        // Integer entries are converted to double and anything else is skipped, so
                        // [1, 1.5f, "2"] becomes [1.0, 1.5].
                        optionsBuilder.clearPlaybackSpeedOptions();

                        for (Object speed : speedList) {
                            if (speed instanceof Double) {
                                optionsBuilder.addPlaybackSpeedOptions((Double) speed);
                            } else if (speed instanceof Float) {
                                optionsBuilder.addPlaybackSpeedOptions(Double.valueOf((Float) speed));
                            } else if (speed instanceof Integer) {
                                optionsBuilder.addPlaybackSpeedOptions(Double.valueOf((Integer) speed));
                            }
                        }

                    } else if (entry.getKey().equals("collapseInSettings") && entry.getValue() instanceof List) {
                        List<Object> collapseSettings = (List<Object>) entry.getValue();
                        // The supplied list replaces the stored collapse settings. Unlike the JSON
                        // parser, this drops unknown names instead of storing them as hash values.
                        optionsBuilder.clearCollapseInSettings();

                        for (Object settings : collapseSettings)
                            if (settings instanceof String) {
                                String settingsValue = (String) settings;
                                if (settingsValue.equals("chapters"))
                                    optionsBuilder.addCollapseInSettings(CollapseSettings.chapters);
                                else if (settingsValue.equals("captions"))
                                    optionsBuilder.addCollapseInSettings(CollapseSettings.captions);
                                else if (settingsValue.equals("speed"))
                                    optionsBuilder.addCollapseInSettings(CollapseSettings.speed);
                                else if (settingsValue.equals("quality"))
                                    optionsBuilder.addCollapseInSettings(CollapseSettings.quality);
                                else if (settingsValue.equals("captionSearch"))
                                    optionsBuilder.addCollapseInSettings(CollapseSettings.captionSearch);
                                else if (settingsValue.equals("saveOffline"))
                                    optionsBuilder.addCollapseInSettings(CollapseSettings.saveOffline);
                            }

                    } else if (entry.getKey().equals("showTimeText")) {
                        // Boolean options use a direct cast; the try for each entry above handles
                        // wrong types.
                        optionsBuilder.setShowTimeText((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("primaryColor")) {
                        optionsBuilder.setPrimaryColor(ByteString.copyFromUtf8((String) entry.getValue()));
                    } else if (entry.getKey().equals("showPlayPauseBtn")) {
                        optionsBuilder.setShowPlayPauseBtn((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showProgressBar")) {
                        optionsBuilder.setShowProgressBar((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showSpeedControl")) {
                        optionsBuilder.setShowSpeedControl((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showQualityControl")) {
                        optionsBuilder.setShowQualityControl((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showCaptionsControl")) {
                        optionsBuilder.setShowCaptionsControl((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableCaptionSearch")) {
                        optionsBuilder.setEnableCaptionSearch((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showFullScreen")) {
                        optionsBuilder.setShowFullScreen((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showVolume")) {
                        optionsBuilder.setShowVolume((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showForward")) {
                        optionsBuilder.setShowForward((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showBackward")) {
                        optionsBuilder.setShowBackward((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("hideControlsOnPause")) {
                        optionsBuilder.setHideControlsOnPause((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableLockControls")) {
                        optionsBuilder.setEnableLockControls((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableDoubleTapSkip")) {
                        optionsBuilder.setEnableDoubleTapSkip((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableAutoResumeLocal")) {
                        optionsBuilder.setEnableAutoResumeLocal((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("confirmBeforeAutoResume")) {
                        optionsBuilder.setConfirmBeforeAutoResume((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableSaveOffline")) {
                        optionsBuilder.setEnableSaveOffline((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showReplayAtEnd")) {
                        optionsBuilder.setShowReplayAtEnd((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showScrubbingPreview")) {
                        optionsBuilder.setShowScrubbingPreview((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableChapters")) {
                        optionsBuilder.setEnableChapters((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enablePiP")) {
                        optionsBuilder.setEnablePiP((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableChromecast")) {
                        optionsBuilder.setEnableChromecast((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showCastWhenDeviceReady")) {
                        optionsBuilder.setShowCastWhenDeviceReady((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("conserveQualityAcrossSession")) {
                        optionsBuilder.setConserveQualityAcrossSession((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("conserveSpeedAcrossSession")) {
                        optionsBuilder.setConserveSpeedAcrossSession((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("conserveSelectedCaptionLanguage")) {
                        optionsBuilder.setConserveSelectedCaptionLanguage((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("conserveVolumeAcrossSession")) {
                        optionsBuilder.setConserveVolumeAcrossSession((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableReportBug")) {
                        optionsBuilder.setEnableReportBug((Boolean) entry.getValue());
                    }
                } catch (Exception ignored) {}
            }
        }

        List<Double> speeds = optionsBuilder.getPlaybackSpeedOptionsList();
        if (speeds == null)
            speeds = new ArrayList<>();

        // Copies the speeds into a new ArrayList by parsing each value's string form, which gives
        // back the same double, e.g. 1.25 stays 1.25.
        List<Double> speedsWorkaround = new ArrayList<>();
        for (int i=0; i<speeds.size(); i++) {
            speedsWorkaround.add(Double.parseDouble(speeds.get(i).toString()));
        }

        // audioOnly is not an option, so it comes from the stored metadata and cannot be
        // overridden.
        boolean audioOnly = metadata.getAudioOnly();
        boolean showSaveOffline = this.getSaveOffline(optionsBuilder);

        // The arguments are positional, so their order must match the PlayerControls constructor
        // exactly. Skip duration is converted from seconds to milliseconds here, e.g. 10 becomes
        // 10000.
        PlayerControls playerControls = new PlayerControls(
                optionsBuilder.getPrimaryColor().toStringUtf8(),
                optionsBuilder.getShowTimeText(),
                optionsBuilder.getShowPlayPauseBtn(),
                optionsBuilder.getShowProgressBar(),
                optionsBuilder.getShowSpeedControl(),
                optionsBuilder.getShowQualityControl(),
                optionsBuilder.getShowCaptionsControl(),
                optionsBuilder.getEnableCaptionSearch(),
                optionsBuilder.getShowFullScreen(),
                optionsBuilder.getShowVolume(),
                optionsBuilder.getShowForward(),
                optionsBuilder.getShowBackward(),
                optionsBuilder.getHideControlsOnPause(),
                optionsBuilder.getEnableLockControls(),
                optionsBuilder.getEnableDoubleTapSkip(),
                optionsBuilder.getEnableAutoResumeLocal(),
                optionsBuilder.getConfirmBeforeAutoResume(),
                showSaveOffline,
                optionsBuilder.getSkipDuration()*1000,
                optionsBuilder.getShowReplayAtEnd(),
                optionsBuilder.getShowScrubbingPreview(),
                optionsBuilder.getEnableChapters(),
                optionsBuilder.getEnablePiP(),
                optionsBuilder.getEnableChromecast(),
                optionsBuilder.getShowCastWhenDeviceReady(),
                false,
                optionsBuilder.getConserveSpeedAcrossSession(),
                optionsBuilder.getConserveSelectedCaptionLanguage(),
                optionsBuilder.getShowClearStorageOption(),
                toCollapseNames(new ArrayList<>(), optionsBuilder),
                speedsWorkaround,
                getQualityTrackLabels(optionsBuilder),
                buildCaptionStyles(optionsBuilder)
        );

        // Id and theme come from the stored config; playerParameters has no branch for them.
        PlayerConfig playerConfig = new PlayerConfig(
                playerConfigBuilder.getId().toStringUtf8(),
                playerConfigBuilder.getTheme().toStringUtf8(),
                playerControls
        );

        // getPosters returns a fresh list, so appending the caller's poster leaves the metadata
        // untouched. That poster always goes last, and it is the only entry when the metadata has
        // none.
        ArrayList posters = getPosters();
        if(playerPoster != null) {
            if(posters.isEmpty()) {
                posters = new ArrayList();
                posters.add(playerPoster);
            } else {
                posters.add(playerPoster);
            }
        }

        // Chapters arrive as a list, possibly empty, and captions as null when there are none, as
        // getChapters and getCaptions define.
        return new PlayerOption(
                embedInfo,
                getTitle(),
                getDurationMillis(),
                getAspectRatio(),
                audioOnly,
                getChapters(new ArrayList()),
                getCaptions(new ArrayList()),
                posters,
                playerConfig,
                getScrubbingPreviewUrlOr(scrubbingPreviewUrl)
        );
    }

    /**
     * Turns the caption styles in the options into a CaptionStyle, with parsePadding expanding the
     * padding into four floats. Any exception, such as a padding piece that is not a number, makes
     * it return null instead of partial styles. With no styles set, colors come out empty and
     * padding, maximum font and scale factor come out as zero.
     */
    private CaptionStyle buildCaptionStyles(PlayerConfigOptions.Builder optionsBuilder) {
        if(optionsBuilder.getCaptionGlobalStyles() == null) {
            return null;
        }
        try {
            CaptionGlobalStyles cgs = optionsBuilder.getCaptionGlobalStyles();
            String color = cgs.getColor().toStringUtf8();
            String background = cgs.getBackgroundColor().toStringUtf8();
            String padding = cgs.getPadding();
            float captionMaxFont = cgs.getCaptionMaxFont();
            float captionScaleFactor = cgs.getCaptionScaleFactor();

            float[] pad = parsePadding(padding);
            return new CaptionStyle(color, background, pad[0], pad[1], pad[2], pad[3], captionMaxFont, captionScaleFactor);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps a label name to its QualityLabels number. Matching is case-sensitive: "kbps" matches,
     * but "KBPS" falls back to its String.hashCode.
     */
    private static int qualityLabelNumber(String qualityLabel) {
        if ("kbps".equals(qualityLabel)) return QualityLabels.KBPS.getNumber();
        if ("MB".equals(qualityLabel)) return QualityLabels.MB.getNumber();
        if ("GB_PER_HOUR".equals(qualityLabel)) return QualityLabels.GB_PER_HOUR.getNumber();
        if ("NATURAL".equals(qualityLabel)) return QualityLabels.NATURAL.getNumber();
        if ("DIMENSION".equals(qualityLabel)) return QualityLabels.DIMENSION.getNumber();
        if ("PIXELS".equals(qualityLabel)) return QualityLabels.PIXELS.getNumber();
        if ("STANDARD_HQ".equals(qualityLabel)) return QualityLabels.STANDARD_HQ.getNumber();
        if ("STANDARD_HD".equals(qualityLabel)) return QualityLabels.STANDARD_HD.getNumber();
        if ("ROUNDED_kbps".equals(qualityLabel)) return QualityLabels.ROUNDED_kbps.getNumber();
        return qualityLabel.hashCode();
    }

    /**
     * Appends the display names of the collapse settings, in stored order, to names and returns
     * that list; a null list returns a new empty list instead. saveOffline adds two names,
     * saveOffline and clearOfflineVideos, but only when enableSaveOffline is on. feedback and
     * aboutPlayer are added after the loop, and only when at least one collapse setting exists.
     * For example, [speed, saveOffline] with save offline, bug reporting and branding on gives
     * speed, saveOffline, clearOfflineVideos, feedback, aboutPlayer.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ArrayList toCollapseNames(ArrayList names, PlayerConfigOptions.Builder optionsBuilder) {
        if (names == null) return new ArrayList();
        List<CollapseSettings> collapses = optionsBuilder.getCollapseInSettingsList();
        if (!collapses.isEmpty()) {
            for (int i = 0; i < collapses.size(); i++) {
                CollapseSettings colVal = collapses.get(i);
                if (colVal == CollapseSettings.chapters) {
                    names.add("chapters");
                } else if (colVal == CollapseSettings.captions) {
                    names.add("captions");
                } else if (colVal == CollapseSettings.speed) {
                    names.add("speed");
                } else if (colVal == CollapseSettings.quality) {
                    names.add("quality");
                } else if (colVal == CollapseSettings.captionSearch) {
                    names.add("captionSearch");
                } else if (colVal == CollapseSettings.saveOffline) {
                    if (optionsBuilder.getEnableSaveOffline()) {
                        names.add("saveOffline");
                        names.add("clearOfflineVideos");
                    }
                }
            }

            if (optionsBuilder.getEnableReportBug()) {
                names.add("feedback");
            }

            // Branding comes from metadata rather than options, so playerParameters cannot change
            // it.
            if (metadata.getRalroniaBranding()) {
                names.add("aboutPlayer");
            }
        }
        return names;
    }

    /**
     * False when no dash section was provided, since the DASH default instance is read.
     */
    public boolean isAllowSafetyDetect() {
        return metadata
                .getDash()
                .getAllowSafetyDetect();
    }

    /**
     * Falls back to kbps and MB joined by a bullet when quality control is hidden or no labels
     * were stored. Otherwise the stored labels and separator are returned unchanged.
     */
    private QualityTrackLabels getQualityTrackLabels(PlayerConfigOptions.Builder optionsBuilder) {
        // default labels if quality control is not enabled
        if (!optionsBuilder.getShowQualityControl()) {
            return QualityTrackLabels.newBuilder()
                    .addLabel(QualityLabels.KBPS)
                    .addLabel(QualityLabels.MB)
                    .setSeparator("•")
                    .build();
        }

        QualityTrackLabels qualityTrackLabels = optionsBuilder.getQualityTrackLabels();
        if(qualityTrackLabels.getLabelList().isEmpty()) {
            return QualityTrackLabels.newBuilder()
                    .addLabel(QualityLabels.KBPS)
                    .addLabel(QualityLabels.MB)
                    .setSeparator("•")
                    .build();
        }
        return qualityTrackLabels;
    }

    /**
     * Starts from an empty builder and fills it only when captionGlobalStyles exists. If that key
     * holds something other than an object, getJSONObject throws and the empty styles are
     * returned. Missing colors and padding become empty strings, and missing numbers become NaN
     * through optDouble.
     */
    private CaptionGlobalStyles parseCaptionGlobalStyles(JSONObject optionsJson) {
        CaptionGlobalStyles.Builder cgs = CaptionGlobalStyles.newBuilder();
        if(optionsJson.has("captionGlobalStyles")) {
            try {
                JSONObject captionGS = optionsJson.getJSONObject("captionGlobalStyles");
                cgs.setColor(ByteString.copyFromUtf8(captionGS.optString("color")));
                cgs.setBackgroundColor(ByteString.copyFromUtf8(captionGS.optString("backgroundColor")));
                cgs.setPadding(captionGS.optString("padding"));
                cgs.setCaptionMaxFont((float) captionGS.optDouble("captionMaxFont"));
                cgs.setCaptionScaleFactor((float) captionGS.optDouble("captionScaleFactor"));
            } catch (JSONException e) {
                return cgs.build();
            }
        }
        return cgs.build();
    }

    /**
     * Expects JSON with a string separator and a label array, e.g.
     * {"separator":"|","label":["kbps","MB"]}. Each label name becomes a number through
     * qualityLabelNumber. Empty input, malformed JSON, a missing key or a wrong type throws and
     * lands in the catch, which adds kbps and MB with a bullet separator.
     */
    private static QualityTrackLabels parseQualityTrackLabels(String qualityTrackLabels) {
        QualityTrackLabels.Builder qtl = QualityTrackLabels.newBuilder();
        try {
            JSONObject qtlJson = new JSONObject(qualityTrackLabels);
            // The casts throw ClassCastException when separator is not a string or label is not an
            // array, and the catch then supplies the default labels.
            String separator = (String) qtlJson.get("separator");
            JSONArray qtlLabels = (JSONArray) qtlJson.get("label");
            for (int i = 0; i < qtlLabels.length(); i++) {
                qtl.addLabelValue(qualityLabelNumber(qtlLabels.getString(i)));
            }
            qtl.setSeparator(separator);
            return qtl.build();

        } catch (Exception e) {
            qtl.addLabel(QualityLabels.KBPS)
                    .addLabel(QualityLabels.MB)
                    .setSeparator("•");
            return qtl.build();
        }
    }

}
