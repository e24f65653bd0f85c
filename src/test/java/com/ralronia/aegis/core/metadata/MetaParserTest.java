/*
 * Tests MetaParser on one video's metadata read from plain.json. assertPlainValues holds the
 * values that must come back both from the JSON and from the base64 of the MetadataTable protobuf
 * built from that JSON, so the two input forms are compared through one list. Further tests check
 * that play parameters override metadata in buildPlayerOption, and that input which is neither
 * JSON nor protobuf is refused in the constructor.
 */
package com.ralronia.aegis.core.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.ralronia.PlaybackInfo.MessageDirection;
import com.ralronia.PlaybackInfo.MetadataTable;
import com.ralronia.PlaybackInfo.QualityLabels;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MetaParserTest {

    /** The stand-in API server's plain video, as JSON metadata. */
    static String plainMetadata() throws Exception {
        return new JSONObject(Files.readString(Path.of("stubs/apiserver/videos/plain.json")))
                .getJSONObject("metadata").toString();
    }

    private static void assertPlainValues(MetaParser parser) {
        assertEquals("Harbour at Dawn", parser.getTitle());
        assertEquals(20000L, parser.getDurationMillis());
        // A delta of 0 demands that the ratio equal the float 1.7778f exactly.
        assertEquals(1.7778f, parser.getAspectRatio(), 0);
        assertArrayEquals(new String[]{"dash", "h6", "zen"}, parser.getTechs());
        ArrayList<?> captions = parser.getCaptions(new ArrayList<>());
        Caption english = (Caption) captions.get(0);
        assertEquals(List.of("en", true, "en-cc", "fr"),
                List.of(english.lang, english.isDefault, english.captionName, ((Caption) captions.get(1)).lang));
        Chapter boats = (Chapter) parser.getChapters(new ArrayList<>()).get(1);
        assertEquals("Boats 12", boats.title + " " + boats.startTime);
        assertEquals(360, ((Posters) parser.getPosters().get(0)).height);
        assertTrue(parser.getDashManifest().startsWith("<MPD"));
        assertEquals("${server}/license", parser.getLicenseServers());
        assertEquals("${server}/license2,", parser.getFallbackLicenseServers());
        assertEquals(List.of(2013, 5100), parser.getErrorCodes());
        assertFalse(parser.isEnforceHardwareAttestation());
        assertTrue(parser.isAllowSafetyDetect());
        assertEquals(MessageDirection.rtl, parser.getLanguage().getDirection());
        assertEquals("ar", parser.getLanguage().getId());
    }

    @Test
    public void jsonMetadataGivesWhatItSays() throws Exception {
        assertPlainValues(new MetaParser(plainMetadata()));
    }

    @Test
    public void base64ProtobufGivesTheSameValuesAndTheInlineMpd() throws Exception {
        // The MetaParser built from "{}" serves only to call parseJsonMetadata, which turns the
        // JSON text into a MetadataTable protobuf.
        MetadataTable table = new MetaParser("{}").parseJsonMetadata(plainMetadata());
        String mpd = "<MPD type=\"static\"/>";
        // The MPD is put into dash.mpdString as the base64 of its UTF-8 bytes. getMpd must decode
        // it back to the same text.
        MetadataTable withMpd = table.toBuilder().setDash(table.getDash().toBuilder().setMpdString(
                ByteString.copyFromUtf8(BaseEncoding.base64().encode(mpd.getBytes(StandardCharsets.UTF_8))))).build();

        // The whole table, serialized and base64-encoded, is the constructor's second accepted
        // input. The constructor tells it apart from JSON by itself.
        MetaParser parser = new MetaParser(BaseEncoding.base64().encode(withMpd.toByteArray()));
        assertPlainValues(parser);
        assertEquals(mpd, parser.getMpd());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void buildsPlayerOptionsWithPlayParametersOverriding() throws Exception {
        HashMap<String, Object> playParameters = new HashMap<>();
        // The list mixes Integer 1 and Double 1.25. It is expected back as [1.0, 1.25], so the
        // play parameter overrides the metadata's speed options and its numbers come out as
        // doubles.
        playParameters.put("playbackSpeedOptions", List.of(1, 1.25));
        PlayerOption option = new MetaParser(plainMetadata()).buildPlayerOption("embed", playParameters);

        PlayerControls controls = option.playerConfig.controls;
        assertEquals("pc-1 dark", option.playerConfig.id + " " + option.playerConfig.theme);
        assertEquals("#ff8800", controls.primaryColor);
        assertTrue(controls.showTimeText && controls.showSaveOffline);
        assertEquals(15000, controls.skipDuration);
        assertEquals(List.of("speed", "quality", "saveOffline", "clearOfflineVideos", "aboutPlayer"),
                controls.collapseInSettings);
        assertEquals(List.of(1.0, 1.25), controls.playbackSpeedOptions);
        assertEquals(List.of(QualityLabels.PIXELS, QualityLabels.KBPS), controls.qualityTrackLabels.getLabelList());
        assertEquals(" | ", controls.qualityTrackLabels.getSeparator());
        CaptionStyle style = controls.captionStyle;
        assertEquals("#ffffff #000000", style.color + " " + style.backgroundColor);
        // Six caption-style floats are packed into one array so a single assertion with a delta of
        // 0 compares them all.
        assertArrayEquals(new float[]{8, 4, 8, 4, 28, 1.25f}, new float[]{style.paddingTop, style.paddingRight,
                style.paddingBottom, style.paddingLeft, style.captionMaxFont, style.captionScaleFactor}, 0);
        assertEquals(20000L, option.duration);
        assertEquals(2, option.captions.size());
    }

    @Test
    public void metadataThatIsNeitherJsonNorProtobufIsInvalid() {
        // Both inputs are expected to fail in the constructor itself: a non-JSON text and a short
        // string made only of base64 characters.
        assertThrows(InvalidMetaException.class, () -> new MetaParser("not metadata!"));
        assertThrows(InvalidMetaException.class, () -> new MetaParser("////"));
    }
}
