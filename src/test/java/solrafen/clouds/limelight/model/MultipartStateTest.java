package solrafen.clouds.limelight.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The text form of the multipart state kept in the partial file, and the resume rules.
 */
class MultipartStateTest {

    /** The example of initUploadResume: parts 1:100, 2:100, 3:50, 5:100. */
    private static MultipartState example() {
        MultipartState state = new MultipartState("mp-1");
        state.partUploaded(new MultipartPart(5, 100));
        state.partUploaded(new MultipartPart(1, 100));
        state.partUploaded(new MultipartPart(3, 50));
        state.partUploaded(new MultipartPart(2, 100));
        return state;
    }

    private static Set<Integer> numbers(List<MultipartPart> pParts) {
        return pParts.stream().map(MultipartPart::getPartNumber).collect(Collectors.toSet());
    }

    @Test
    void unreadableTextFormIsAnIOException() {
        byte[] damaged = "mpid=mp-1\nparts=1:100,x:50,\n".getBytes(StandardCharsets.ISO_8859_1);
        assertThrows(IOException.class, () -> MultipartState.readFrom(damaged));
        byte[] noId = "parts=1:100,\n".getBytes(StandardCharsets.ISO_8859_1);
        assertThrows(IOException.class, () -> MultipartState.readFrom(noId));
    }

    @Test
    void resumeCutsToChunkAlignedContiguousParts() {
        MultipartState state = example();
        List<MultipartPart> replaced = state.initUploadResume(100);
        assertEquals(Set.of(3, 5), numbers(replaced));
        assertEquals(2, state.getLowestContiguousPart());
        assertEquals(200, state.getLowestContiguousByte());
        assertEquals("1:100,2:100,", state.getPartsAsString());
    }
}
