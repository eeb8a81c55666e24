/*
 * Holds a fixed, ordered catalogue of text-to-speech voices, each with a lookup key, display label
 * and locale tag, and maps user-supplied keys onto it. resolve matches a key against the catalogue
 * and falls back to the first entry, and adjacent builds on resolve to step cyclically through the
 * same order.
 */
package com.talrarel.pvpcore.integration;

import java.util.List;

public final class PvPCoreTtsVoices {
    public record Voice(String key, String label, String locale) {
    }

    /**
     * Order matters: the first entry is the fallback for resolve, and adjacent steps through
     * voices in this sequence; the list holds 45 voices and cannot be modified.
     */
    public static final List<Voice> ALL = List.of(
        new Voice("alvaro", "Alvaro", "es-ES"), new Voice("elvira", "Elvira", "es-ES"), new Voice("ximena", "Ximena", "es-ES"),
        new Voice("jorge", "Jorge", "es-MX"), new Voice("dalia", "Dalia", "es-MX"),
        new Voice("alonso", "Alonso", "es-US"), new Voice("paloma", "Paloma", "es-US"),
        new Voice("tomas", "Tomas", "es-AR"), new Voice("elena", "Elena", "es-AR"),
        new Voice("marcelo", "Marcelo", "es-BO"), new Voice("sofia", "Sofia", "es-BO"),
        new Voice("lorenzo", "Lorenzo", "es-CL"), new Voice("catalina", "Catalina", "es-CL"),
        new Voice("gonzalo", "Gonzalo", "es-CO"), new Voice("salome", "Salome", "es-CO"),
        new Voice("andrea", "Andrea", "es-EC"), new Voice("luis", "Luis", "es-EC"),
        new Voice("mario", "Mario", "es-PY"), new Voice("tania", "Tania", "es-PY"),
        new Voice("alex", "Alex", "es-PE"), new Voice("camila", "Camila", "es-PE"),
        new Voice("mateo", "Mateo", "es-UY"), new Voice("valentina", "Valentina", "es-UY"),
        new Voice("sebastian", "Sebastian", "es-VE"), new Voice("paola", "Paola", "es-VE"),
        new Voice("juan", "Juan", "es-CR"), new Voice("maria", "Maria", "es-CR"),
        new Voice("belkys", "Belkys", "es-CU"), new Voice("manuel", "Manuel", "es-CU"),
        new Voice("emilio", "Emilio", "es-DO"), new Voice("ramona", "Ramona", "es-DO"),
        new Voice("lorena", "Lorena", "es-SV"), new Voice("rodrigo", "Rodrigo", "es-SV"),
        new Voice("javier", "Javier", "es-GQ"), new Voice("teresa", "Teresa", "es-GQ"),
        new Voice("andres", "Andres", "es-GT"), new Voice("marta", "Marta", "es-GT"),
        new Voice("carlos", "Carlos", "es-HN"), new Voice("karla", "Karla", "es-HN"),
        new Voice("federico", "Federico", "es-NI"), new Voice("yolanda", "Yolanda", "es-NI"),
        new Voice("margarita", "Margarita", "es-PA"), new Voice("roberto", "Roberto", "es-PA"),
        new Voice("karina", "Karina", "es-PR"), new Voice("victor", "Victor", "es-PR")
    );

    private PvPCoreTtsVoices() {
    }

    public static Voice resolve(String key) {
        if (key != null) {
            for (Voice voice : ALL) {
                // Only the argument is trimmed; stored keys are compared as written, ignoring
                // case, so " Paloma " matches "paloma"; with duplicate keys the earliest entry
                // would win.
                if (voice.key().equalsIgnoreCase(key.trim())) {
                    return voice;
                }
            }
        }

        // Unknown or missing keys fall back to the first voice
        return ALL.getFirst();
    }

    /**
     * The result is never null, because resolve always returns a list element; for example,
     * "alvaro" at index 0 with direction -1 gives floorMod(-1, 45) = 44, "victor", and directions
     * beyond the size also wrap.
     */
    public static Voice adjacent(String key, int direction) {
        Voice current = resolve(key);
        // Wraps around at both ends of the list
        return ALL.get(Math.floorMod(ALL.indexOf(current) + direction, ALL.size()));
    }
}
