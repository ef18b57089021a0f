package com.oblezo.bluelight.util

/**
 * Storage keys and the presets a first start shows (JSON of the tabs' beans).
 */
object Constant {
    /** The Effect tab's programs (ProgramBean list). */
    const val KEY_EFFECT_JOSN = "key_effect_json"

    /** The HSI tab's presets (HSLBean list). */
    const val KEY_HSL_ITEM_STR = "key_hsl_item_str"

    /** Six programs: hue 0..300 every 60, CCT 3200..6500 K, 1 s; hue and CCT off. */
    const val DEFAULT_EFFECT = "[" +
            "{\"pos\":0,\"h\":0,\"hState\":0,\"cct\":32,\"cctState\":0,\"timeIndex\":10}," +
            "{\"pos\":1,\"h\":60,\"hState\":0,\"cct\":40,\"cctState\":0,\"timeIndex\":10}," +
            "{\"pos\":2,\"h\":120,\"hState\":0,\"cct\":45,\"cctState\":0,\"timeIndex\":10}," +
            "{\"pos\":3,\"h\":180,\"hState\":0,\"cct\":50,\"cctState\":0,\"timeIndex\":10}," +
            "{\"pos\":4,\"h\":240,\"hState\":0,\"cct\":56,\"cctState\":0,\"timeIndex\":10}," +
            "{\"pos\":5,\"h\":300,\"hState\":0,\"cct\":65,\"cctState\":0,\"timeIndex\":10}]"

    /** Six colour temperatures in hundreds of K. */
    const val DEFAULT_CCT = "[" +
            "{\"on\":false,\"pos\":0,\"value\":32}," +
            "{\"on\":false,\"pos\":1,\"value\":40}," +
            "{\"on\":false,\"pos\":2,\"value\":45}," +
            "{\"on\":false,\"pos\":3,\"value\":50}," +
            "{\"on\":false,\"pos\":4,\"value\":56}," +
            "{\"on\":false,\"pos\":5,\"value\":65}]"

    /** Six full colours: red, yellow, green, cyan, blue, magenta. */
    const val DEFAULT_SHI_LIGHT = "[" +
            "{\"on\":false,\"l\":100,\"h\":0,\"s\":100}," +
            "{\"on\":false,\"l\":100,\"h\":60,\"s\":100}," +
            "{\"on\":false,\"l\":100,\"h\":120,\"s\":100}," +
            "{\"on\":false,\"l\":100,\"h\":180,\"s\":100}," +
            "{\"on\":false,\"l\":100,\"h\":240,\"s\":100}," +
            "{\"on\":false,\"l\":100,\"h\":300,\"s\":100}]"
}
