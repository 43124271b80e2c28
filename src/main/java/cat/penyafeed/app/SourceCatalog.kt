/*
 * Holds a fixed in-memory catalogue of source groups and the news sources filed under them. Each
 * source points to its group only by the group's id string, so a source's group value must equal
 * some id in groups for the two lists to line up. No code here checks that. Lookups go through
 * byId, which scans the source list in order and returns the first entry whose id matches, or
 * null. A repeated id would therefore hide every later entry with that id. Sources flagged limited
 * may also carry a free-text note, and the rest keep the default note.
 */
package cat.penyafeed.app

/**
 * As a Kotlin object this is one shared instance. Its two lists are built once, on first access,
 * and are exposed as read-only List values.
 */
object SourceCatalog {
    /**
     * Seven groups are defined. Each pairs the id that sources refer to with a Catalan display
     * label.
     */
    val groups = listOf(
        SourceGroup("officials", "Oficials del club"),
        SourceGroup("competitions", "Competicions"),
        SourceGroup("local", "Locals i catalans"),
        SourceGroup("state", "Estatals"),
        SourceGroup("specialized", "Especialitzats"),
        SourceGroup("insiders", "Insiders & X"),
        SourceGroup("ncaa", "NCAA / seguiment Marlow")
    )

    /**
     * Arguments are positional in SourceDefinition's order: id, name, detail, group id, then the
     * optional limited flag and note. Entries that pass only four arguments get limited false and
     * the default note. Entries that pass true without a note keep the default note. Every group
     * id used below appears in groups, and all seven groups have at least one source.
     */
    val sources = listOf(
        SourceDefinition("web_penya", "Penya.com", "Web oficial", "officials"),
        SourceDefinition("x_penya", "Penya 1930", "@Penya1930 · X", "officials", true, "X limita l'accés cronològic extern"),
        SourceDefinition("instagram_penya", "Instagram Penya", "Instagram oficial", "officials", true, "Instagram limita la indexació pública"),
        SourceDefinition("youtube_penya", "YouTube Penya", "Canal oficial", "officials"),
        SourceDefinition("facebook_penya", "Facebook Penya", "Canal oficial / rèpliques", "officials"),
        SourceDefinition("acb", "ACB.com", "Lliga Endesa / ACB Live", "competitions"),
        SourceDefinition("bcl", "Basketball Champions League", "BCL", "competitions"),
        SourceDefinition("lesportiu", "L'Esportiu", "lesportiu.cat / @lesportiuCAT", "local"),
        SourceDefinition("bdn_com", "Badalona Comunicació", "bdncom.cat", "local"),
        SourceDefinition("tres_cat", "3Cat / TV3", "3cat.cat", "local"),
        SourceDefinition("rac1", "RAC1", "rac1.cat", "local"),
        SourceDefinition("cat_radio", "Catalunya Ràdio", "3cat / Catalunya Ràdio", "local"),
        SourceDefinition("ser_cat", "SER Catalunya", "cadenaser.com", "local"),
        SourceDefinition("mundo_dep", "Mundo Deportivo", "mundodeportivo.com", "local"),
        SourceDefinition("sport", "SPORT", "sport.es", "local"),
        SourceDefinition("as", "AS", "as.com", "state"),
        SourceDefinition("marca", "Marca", "marca.com", "state"),
        SourceDefinition("gigantes", "Gigantes", "gigantes.com", "state"),
        SourceDefinition("europa_press", "Europa Press", "europapress.es", "state"),
        SourceDefinition("solobasket", "Solobasket", "solobasket.com", "specialized"),
        SourceDefinition("encestando", "Encestando", "encestando.es", "specialized"),
        SourceDefinition("sobre_bocina", "Sobre la Bocina", "Podcast / X", "specialized"),
        SourceDefinition("eurohoops", "Eurohoops", "eurohoops.net", "specialized"),
        SourceDefinition("basketnews", "BasketNews", "basketnews.com", "specialized"),
        SourceDefinition("basketball_sphere", "Basketball Sphere", "basketballsphere.com", "specialized"),
        SourceDefinition("basket_pasion", "Basket Pasión", "basketpasion.es", "specialized"),
        SourceDefinition("x_reporter_a", "Marc Ferrer", "@marcferrer_a", "insiders", true, "Revisió de posts, respostes, retuits i quotes quan són recuperables"),
        SourceDefinition("x_reporter_b", "Pau Serra", "@pauserra_b", "insiders", true),
        SourceDefinition("x_centralacb", "La Central ACB", "@LaCentralACB", "insiders", true),
        SourceDefinition("x_reporter_c", "Oriol Puig", "@oriolpuig_c", "insiders", true),
        SourceDefinition("x_reporter_d", "Nil Roca", "@nilroca_d", "insiders", true),
        SourceDefinition("x_eurohopes", "Eurohopes", "@Eurohopes", "insiders", true),
        SourceDefinition("x_reporter_e", "Biel Vidal", "@bielvidal_e", "insiders", true),
        SourceDefinition("x_sobrelabocina", "Sobre la Bocina X", "@sobrelabocina", "insiders", true),
        SourceDefinition("reporter_f", "Joan Costa", "Periodista bàsquet català", "insiders", true),
        SourceDefinition("reporter_g", "Pol Soler", "Scout / bàsquet", "insiders", true),
        SourceDefinition("reporter_h", "Alex Smith", "@alexsmith_h", "ncaa", true, "Seguiment d'elegibilitat NCAA"),
        SourceDefinition("sports_illustrated", "Sports Illustrated", "si.com", "ncaa"),
        SourceDefinition("lsu", "LSU Basketball", "Fonts oficials LSU", "ncaa"),
        SourceDefinition("lawyer_i", "Sam Brown", "Advocat / elegibilitat NCAA", "ncaa", true),
        SourceDefinition("ncaa", "NCAA", "Normativa i resolucions oficials", "ncaa")
    )

    /**
     * Linear scan comparing ids exactly and case-sensitively. An id that differs only in letter
     * case, or matches no entry, returns null. Callers must handle that null.
     */
    fun byId(id: String): SourceDefinition? = sources.firstOrNull { it.id == id }
}
