package types

/**
 * The kind of routes a Friluftsruter overlay shows.
 */
enum class FriluftsruterCategory {
    RUTER, TREKKING_TYPE, TREKKING_DIFF, BIKE, CC_SKIING_DIFF, CC_SKIING_PREP
}
