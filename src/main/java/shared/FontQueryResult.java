package shared;

import java.util.List;

/** Status 0 with one font set per request, 1 when a provider's certificates do not match. */
public final class FontQueryResult {
    public final List fonts;
    public final int status;

    public FontQueryResult(List fonts, int status) {
        this.fonts = fonts;
        this.status = status;
    }
}
