package T1;

import java.util.HashMap;
import java.util.Map;

public final class m_2 {
    public static final m_2 b = new m_2();
    public final Map<String, Object> a = new HashMap<>();
}
