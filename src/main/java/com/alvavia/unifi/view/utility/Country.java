/*
 * Holds a fixed country table as JSON text embedded in the class and turns it into Country value
 * objects on demand. getCountries passes that text to ConnectionMessageParser twice: first to pull
 * out the "iso-codes" array, then to turn the array into a list of maps, one per entry. It builds
 * one Country from each map. Each Country carries a name, a two-letter code, a three-letter code
 * and a numeric code, all set once in the constructor and read back through getters. The only
 * state shared between calls is the constant string, so every call parses the text again and
 * returns a fresh list.
 */
package com.alvavia.unifi.view.utility;

import com.google.gson.internal.LinkedTreeMap;
import com.alvavia.unifi.presenter.utility.ConnectionMessageParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Value object for one country entry, plus a static factory that builds the whole list from the
 * embedded table. The shown code has no setters, so the four fields keep the values given to the
 * constructor. Nothing checks those values, so a null name, null code or unusual number passed in
 * is stored and returned unchanged.
 */
public class Country
{
	/**
	 * JSON text with a few top-level metadata keys and an "iso-codes" array; getCountries reads
	 * only the array. Each array element needs the string keys "name", "alpha2" and "alpha3" and a
	 * numeric "number", because getCountries casts each of them without checking. Entries are
	 * returned in the order written here, and nothing sorts them later. Numbers are written
	 * without leading zeros, so AFGHANISTAN's 4 becomes the int 4, not "004". Any edit must keep
	 * the text well-formed JSON, with commas between elements and none after the last, because
	 * both parser calls in getCountries work on this exact text.
	 */
	private static final String COUNTRY_LIST =
		"{\n" +
		"	\"listname\" : \"ISO 3166 Country Code List\",\n" +
		"	\"created\" : \"2013-05-28\",\n" +
		"	\"modified\" : \"2013-06-18\",\n" +
		"	\"iso-codes\" : [\n" +
		"		{\"name\":\"AALAND ISLANDS\",\"alpha2\":\"AX\",\"alpha3\":\"ALA\",\"number\":248},\n" +
		"		{\"name\":\"AFGHANISTAN\",\"alpha2\":\"AF\",\"alpha3\":\"AFG\",\"number\":4},\n" +
		"		{\"name\":\"ALBANIA\",\"alpha2\":\"AL\",\"alpha3\":\"ALB\",\"number\":8},\n" +
		"		{\"name\":\"ALGERIA\",\"alpha2\":\"DZ\",\"alpha3\":\"DZA\",\"number\":12},\n" +
		"		{\"name\":\"AMERICAN SAMOA\",\"alpha2\":\"AS\",\"alpha3\":\"ASM\",\"number\":16},\n" +
		"		{\"name\":\"ANDORRA\",\"alpha2\":\"AD\",\"alpha3\":\"AND\",\"number\":20},\n" +
		"		{\"name\":\"ANGOLA\",\"alpha2\":\"AO\",\"alpha3\":\"AGO\",\"number\":24},\n" +
		"		{\"name\":\"ANGUILLA\",\"alpha2\":\"AI\",\"alpha3\":\"AIA\",\"number\":660},\n" +
		"		{\"name\":\"ANTARCTICA\",\"alpha2\":\"AQ\",\"alpha3\":\"ATA\",\"number\":10},\n" +
		"		{\"name\":\"ANTIGUA AND BARBUDA\",\"alpha2\":\"AG\",\"alpha3\":\"ATG\",\"number\":28},\n" +
		"		{\"name\":\"ARGENTINA\",\"alpha2\":\"AR\",\"alpha3\":\"ARG\",\"number\":32},\n" +
		"		{\"name\":\"ARMENIA\",\"alpha2\":\"AM\",\"alpha3\":\"ARM\",\"number\":51},\n" +
		"		{\"name\":\"ARUBA\",\"alpha2\":\"AW\",\"alpha3\":\"ABW\",\"number\":533},\n" +
		"		{\"name\":\"AUSTRALIA\",\"alpha2\":\"AU\",\"alpha3\":\"AUS\",\"number\":36},\n" +
		"		{\"name\":\"AUSTRIA\",\"alpha2\":\"AT\",\"alpha3\":\"AUT\",\"number\":40},\n" +
		"		{\"name\":\"AZERBAIJAN\",\"alpha2\":\"AZ\",\"alpha3\":\"AZE\",\"number\":31},\n" +
		"		{\"name\":\"BAHAMAS\",\"alpha2\":\"BS\",\"alpha3\":\"BHS\",\"number\":44},\n" +
		"		{\"name\":\"BAHRAIN\",\"alpha2\":\"BH\",\"alpha3\":\"BHR\",\"number\":48},\n" +
		"		{\"name\":\"BANGLADESH\",\"alpha2\":\"BD\",\"alpha3\":\"BGD\",\"number\":50},\n" +
		"		{\"name\":\"BARBADOS\",\"alpha2\":\"BB\",\"alpha3\":\"BRB\",\"number\":52},\n" +
		"		{\"name\":\"BELARUS\",\"alpha2\":\"BY\",\"alpha3\":\"BLR\",\"number\":112},\n" +
		"		{\"name\":\"BELGIUM\",\"alpha2\":\"BE\",\"alpha3\":\"BEL\",\"number\":56},\n" +
		"		{\"name\":\"BELIZE\",\"alpha2\":\"BZ\",\"alpha3\":\"BLZ\",\"number\":84},\n" +
		"		{\"name\":\"BENIN\",\"alpha2\":\"BJ\",\"alpha3\":\"BEN\",\"number\":204},\n" +
		"		{\"name\":\"BERMUDA\",\"alpha2\":\"BM\",\"alpha3\":\"BMU\",\"number\":60},\n" +
		"		{\"name\":\"BHUTAN\",\"alpha2\":\"BT\",\"alpha3\":\"BTN\",\"number\":64},\n" +
		"		{\"name\":\"BOLIVIA\",\"alpha2\":\"BO\",\"alpha3\":\"BOL\",\"number\":68},\n" +
		"		{\"name\":\"BOSNIA AND HERZEGOWINA\",\"alpha2\":\"BA\",\"alpha3\":\"BIH\",\"number\":70},\n" +
		"		{\"name\":\"BOTSWANA\",\"alpha2\":\"BW\",\"alpha3\":\"BWA\",\"number\":72},\n" +
		"		{\"name\":\"BOUVET ISLAND\",\"alpha2\":\"BV\",\"alpha3\":\"BVT\",\"number\":74},\n" +
		"		{\"name\":\"BRAZIL\",\"alpha2\":\"BR\",\"alpha3\":\"BRA\",\"number\":76},\n" +
		"		{\"name\":\"BRITISH INDIAN OCEAN TERRITORY\",\"alpha2\":\"IO\",\"alpha3\":\"IOT\",\"number\":86},\n" +
		"		{\"name\":\"BRUNEI DARUSSALAM\",\"alpha2\":\"BN\",\"alpha3\":\"BRN\",\"number\":96},\n" +
		"		{\"name\":\"BULGARIA\",\"alpha2\":\"BG\",\"alpha3\":\"BGR\",\"number\":100},\n" +
		"		{\"name\":\"BURKINA FASO\",\"alpha2\":\"BF\",\"alpha3\":\"BFA\",\"number\":854},\n" +
		"		{\"name\":\"BURUNDI\",\"alpha2\":\"BI\",\"alpha3\":\"BDI\",\"number\":108},\n" +
		"		{\"name\":\"CAMBODIA\",\"alpha2\":\"KH\",\"alpha3\":\"KHM\",\"number\":116},\n" +
		"		{\"name\":\"CAMEROON\",\"alpha2\":\"CM\",\"alpha3\":\"CMR\",\"number\":120},\n" +
		"		{\"name\":\"CANADA\",\"alpha2\":\"CA\",\"alpha3\":\"CAN\",\"number\":124},\n" +
		"		{\"name\":\"CAPE VERDE\",\"alpha2\":\"CV\",\"alpha3\":\"CPV\",\"number\":132},\n" +
		"		{\"name\":\"CAYMAN ISLANDS\",\"alpha2\":\"KY\",\"alpha3\":\"CYM\",\"number\":136},\n" +
		"		{\"name\":\"CENTRAL AFRICAN REPUBLIC\",\"alpha2\":\"CF\",\"alpha3\":\"CAF\",\"number\":140},\n" +
		"		{\"name\":\"CHAD\",\"alpha2\":\"TD\",\"alpha3\":\"TCD\",\"number\":148},\n" +
		"		{\"name\":\"CHILE\",\"alpha2\":\"CL\",\"alpha3\":\"CHL\",\"number\":152},\n" +
		"		{\"name\":\"CHINA\",\"alpha2\":\"CN\",\"alpha3\":\"CHN\",\"number\":156},\n" +
		"		{\"name\":\"CHRISTMAS ISLAND\",\"alpha2\":\"CX\",\"alpha3\":\"CXR\",\"number\":162},\n" +
		"		{\"name\":\"COCOS (KEELING) ISLANDS\",\"alpha2\":\"CC\",\"alpha3\":\"CCK\",\"number\":166},\n" +
		"		{\"name\":\"COLOMBIA\",\"alpha2\":\"CO\",\"alpha3\":\"COL\",\"number\":170},\n" +
		"		{\"name\":\"COMOROS\",\"alpha2\":\"KM\",\"alpha3\":\"COM\",\"number\":174},\n" +
		"		{\"name\":\"DEMOCRATIC REPUBLIC OF CONGO\",\"alpha2\":\"CD\",\"alpha3\":\"COD\",\"number\":180},\n" +
		"		{\"name\":\"REPUBLIC OF CONGO\",\"alpha2\":\"CG\",\"alpha3\":\"COG\",\"number\":178},\n" +
		"		{\"name\":\"COOK ISLANDS\",\"alpha2\":\"CK\",\"alpha3\":\"COK\",\"number\":184},\n" +
		"		{\"name\":\"COSTA RICA\",\"alpha2\":\"CR\",\"alpha3\":\"CRI\",\"number\":188},\n" +
		"		{\"name\":\"COTE D'IVOIRE\",\"alpha2\":\"CI\",\"alpha3\":\"CIV\",\"number\":384},\n" +
		"		{\"name\":\"CROATIA\",\"alpha2\":\"HR\",\"alpha3\":\"HRV\",\"number\":191},\n" +
		"		{\"name\":\"CUBA\",\"alpha2\":\"CU\",\"alpha3\":\"CUB\",\"number\":192},\n" +
		"		{\"name\":\"CYPRUS\",\"alpha2\":\"CY\",\"alpha3\":\"CYP\",\"number\":196},\n" +
		"		{\"name\":\"CZECH REPUBLIC\",\"alpha2\":\"CZ\",\"alpha3\":\"CZE\",\"number\":203},\n" +
		"		{\"name\":\"DENMARK\",\"alpha2\":\"DK\",\"alpha3\":\"DNK\",\"number\":208},\n" +
		"		{\"name\":\"DJIBOUTI\",\"alpha2\":\"DJ\",\"alpha3\":\"DJI\",\"number\":262},\n" +
		"		{\"name\":\"DOMINICA\",\"alpha2\":\"DM\",\"alpha3\":\"DMA\",\"number\":212},\n" +
		"		{\"name\":\"DOMINICAN REPUBLIC\",\"alpha2\":\"DO\",\"alpha3\":\"DOM\",\"number\":214},\n" +
		"		{\"name\":\"ECUADOR\",\"alpha2\":\"EC\",\"alpha3\":\"ECU\",\"number\":218},\n" +
		"		{\"name\":\"EGYPT\",\"alpha2\":\"EG\",\"alpha3\":\"EGY\",\"number\":818},\n" +
		"		{\"name\":\"EL SALVADOR\",\"alpha2\":\"SV\",\"alpha3\":\"SLV\",\"number\":222},\n" +
		"		{\"name\":\"EQUATORIAL GUINEA\",\"alpha2\":\"GQ\",\"alpha3\":\"GNQ\",\"number\":226},\n" +
		"		{\"name\":\"ERITREA\",\"alpha2\":\"ER\",\"alpha3\":\"ERI\",\"number\":232},\n" +
		"		{\"name\":\"ESTONIA\",\"alpha2\":\"EE\",\"alpha3\":\"EST\",\"number\":233},\n" +
		"		{\"name\":\"ETHIOPIA\",\"alpha2\":\"ET\",\"alpha3\":\"ETH\",\"number\":231},\n" +
		"		{\"name\":\"FALKLAND ISLANDS (MALVINAS)\",\"alpha2\":\"FK\",\"alpha3\":\"FLK\",\"number\":238},\n" +
		"		{\"name\":\"FAROE ISLANDS\",\"alpha2\":\"FO\",\"alpha3\":\"FRO\",\"number\":234},\n" +
		"		{\"name\":\"FIJI\",\"alpha2\":\"FJ\",\"alpha3\":\"FJI\",\"number\":242},\n" +
		"		{\"name\":\"FINLAND\",\"alpha2\":\"FI\",\"alpha3\":\"FIN\",\"number\":246},\n" +
		"		{\"name\":\"FRANCE\",\"alpha2\":\"FR\",\"alpha3\":\"FRA\",\"number\":250},\n" +
		"		{\"name\":\"FRENCH GUIANA\",\"alpha2\":\"GF\",\"alpha3\":\"GUF\",\"number\":254},\n" +
		"		{\"name\":\"FRENCH POLYNESIA\",\"alpha2\":\"PF\",\"alpha3\":\"PYF\",\"number\":258},\n" +
		"		{\"name\":\"FRENCH SOUTHERN TERRITORIES\",\"alpha2\":\"TF\",\"alpha3\":\"ATF\",\"number\":260},\n" +
		"		{\"name\":\"GABON\",\"alpha2\":\"GA\",\"alpha3\":\"GAB\",\"number\":266},\n" +
		"		{\"name\":\"GAMBIA\",\"alpha2\":\"GM\",\"alpha3\":\"GMB\",\"number\":270},\n" +
		"		{\"name\":\"GEORGIA\",\"alpha2\":\"GE\",\"alpha3\":\"GEO\",\"number\":268},\n" +
		"		{\"name\":\"GERMANY\",\"alpha2\":\"DE\",\"alpha3\":\"DEU\",\"number\":276},\n" +
		"		{\"name\":\"GHANA\",\"alpha2\":\"GH\",\"alpha3\":\"GHA\",\"number\":288},\n" +
		"		{\"name\":\"GIBRALTAR\",\"alpha2\":\"GI\",\"alpha3\":\"GIB\",\"number\":292},\n" +
		"		{\"name\":\"GREECE\",\"alpha2\":\"GR\",\"alpha3\":\"GRC\",\"number\":300},\n" +
		"		{\"name\":\"GREENLAND\",\"alpha2\":\"GL\",\"alpha3\":\"GRL\",\"number\":304},\n" +
		"		{\"name\":\"GRENADA\",\"alpha2\":\"GD\",\"alpha3\":\"GRD\",\"number\":308},\n" +
		"		{\"name\":\"GUADELOUPE\",\"alpha2\":\"GP\",\"alpha3\":\"GLP\",\"number\":312},\n" +
		"		{\"name\":\"GUAM\",\"alpha2\":\"GU\",\"alpha3\":\"GUM\",\"number\":316},\n" +
		"		{\"name\":\"GUATEMALA\",\"alpha2\":\"GT\",\"alpha3\":\"GTM\",\"number\":320},\n" +
		"		{\"name\":\"GUINEA\",\"alpha2\":\"GN\",\"alpha3\":\"GIN\",\"number\":324},\n" +
		"		{\"name\":\"GUINEA-BISSAU\",\"alpha2\":\"GW\",\"alpha3\":\"GNB\",\"number\":624},\n" +
		"		{\"name\":\"GUYANA\",\"alpha2\":\"GY\",\"alpha3\":\"GUY\",\"number\":328},\n" +
		"		{\"name\":\"HAITI\",\"alpha2\":\"HT\",\"alpha3\":\"HTI\",\"number\":332},\n" +
		"		{\"name\":\"HEARD AND MC DONALD ISLANDS\",\"alpha2\":\"HM\",\"alpha3\":\"HMD\",\"number\":334},\n" +
		"		{\"name\":\"HONDURAS\",\"alpha2\":\"HN\",\"alpha3\":\"HND\",\"number\":340},\n" +
		"		{\"name\":\"HONG KONG\",\"alpha2\":\"HK\",\"alpha3\":\"HKG\",\"number\":344},\n" +
		"		{\"name\":\"HUNGARY\",\"alpha2\":\"HU\",\"alpha3\":\"HUN\",\"number\":348},\n" +
		"		{\"name\":\"ICELAND\",\"alpha2\":\"IS\",\"alpha3\":\"ISL\",\"number\":352},\n" +
		"		{\"name\":\"INDIA\",\"alpha2\":\"IN\",\"alpha3\":\"IND\",\"number\":356},\n" +
		"		{\"name\":\"INDONESIA\",\"alpha2\":\"ID\",\"alpha3\":\"IDN\",\"number\":360},\n" +
		"		{\"name\":\"IRAN\",\"alpha2\":\"IR\",\"alpha3\":\"IRN\",\"number\":364},\n" +
		"		{\"name\":\"IRAQ\",\"alpha2\":\"IQ\",\"alpha3\":\"IRQ\",\"number\":368},\n" +
		"		{\"name\":\"IRELAND\",\"alpha2\":\"IE\",\"alpha3\":\"IRL\",\"number\":372},\n" +
		"		{\"name\":\"ISRAEL\",\"alpha2\":\"IL\",\"alpha3\":\"ISR\",\"number\":376},\n" +
		"		{\"name\":\"ITALY\",\"alpha2\":\"IT\",\"alpha3\":\"ITA\",\"number\":380},\n" +
		"		{\"name\":\"JAMAICA\",\"alpha2\":\"JM\",\"alpha3\":\"JAM\",\"number\":388},\n" +
		"		{\"name\":\"JAPAN\",\"alpha2\":\"JP\",\"alpha3\":\"JPN\",\"number\":392},\n" +
		"		{\"name\":\"JORDAN\",\"alpha2\":\"JO\",\"alpha3\":\"JOR\",\"number\":400},\n" +
		"		{\"name\":\"KAZAKHSTAN\",\"alpha2\":\"KZ\",\"alpha3\":\"KAZ\",\"number\":398},\n" +
		"		{\"name\":\"KENYA\",\"alpha2\":\"KE\",\"alpha3\":\"KEN\",\"number\":404},\n" +
		"		{\"name\":\"KIRIBATI\",\"alpha2\":\"KI\",\"alpha3\":\"KIR\",\"number\":296},\n" +
		"		{\"name\":\"DEMOCRATIC PEOPLE'S REPUBLIC OF KOREA\",\"alpha2\":\"KP\",\"alpha3\":\"PRK\",\"number\":408},\n" +
		"		{\"name\":\"REPUBLIC OF KOREA\",\"alpha2\":\"KR\",\"alpha3\":\"KOR\",\"number\":410},\n" +
		"		{\"name\":\"KUWAIT\",\"alpha2\":\"KW\",\"alpha3\":\"KWT\",\"number\":414},\n" +
		"		{\"name\":\"KYRGYZSTAN\",\"alpha2\":\"KG\",\"alpha3\":\"KGZ\",\"number\":417},\n" +
		"		{\"name\":\"LAO PEOPLE'S DEMOCRATIC REPUBLIC\",\"alpha2\":\"LA\",\"alpha3\":\"LAO\",\"number\":418},\n" +
		"		{\"name\":\"LATVIA\",\"alpha2\":\"LV\",\"alpha3\":\"LVA\",\"number\":428},\n" +
		"		{\"name\":\"LEBANON\",\"alpha2\":\"LB\",\"alpha3\":\"LBN\",\"number\":422},\n" +
		"		{\"name\":\"LESOTHO\",\"alpha2\":\"LS\",\"alpha3\":\"LSO\",\"number\":426},\n" +
		"		{\"name\":\"LIBERIA\",\"alpha2\":\"LR\",\"alpha3\":\"LBR\",\"number\":430},\n" +
		"		{\"name\":\"LIBYAN ARAB JAMAHIRIYA\",\"alpha2\":\"LY\",\"alpha3\":\"LBY\",\"number\":434},\n" +
		"		{\"name\":\"LIECHTENSTEIN\",\"alpha2\":\"LI\",\"alpha3\":\"LIE\",\"number\":438},\n" +
		"		{\"name\":\"LITHUANIA\",\"alpha2\":\"LT\",\"alpha3\":\"LTU\",\"number\":440},\n" +
		"		{\"name\":\"LUXEMBOURG\",\"alpha2\":\"LU\",\"alpha3\":\"LUX\",\"number\":442},\n" +
		"		{\"name\":\"MACAU\",\"alpha2\":\"MO\",\"alpha3\":\"MAC\",\"number\":446},\n" +
		"		{\"name\":\"THE FORMER YUGOSLAV REPUBLIC OF MACEDONIA\",\"alpha2\":\"MK\",\"alpha3\":\"MKD\",\"number\":807},\n" +
		"		{\"name\":\"MADAGASCAR\",\"alpha2\":\"MG\",\"alpha3\":\"MDG\",\"number\":450},\n" +
		"		{\"name\":\"MALAWI\",\"alpha2\":\"MW\",\"alpha3\":\"MWI\",\"number\":454},\n" +
		"		{\"name\":\"MALAYSIA\",\"alpha2\":\"MY\",\"alpha3\":\"MYS\",\"number\":458},\n" +
		"		{\"name\":\"MALDIVES\",\"alpha2\":\"MV\",\"alpha3\":\"MDV\",\"number\":462},\n" +
		"		{\"name\":\"MALI\",\"alpha2\":\"ML\",\"alpha3\":\"MLI\",\"number\":466},\n" +
		"		{\"name\":\"MALTA\",\"alpha2\":\"MT\",\"alpha3\":\"MLT\",\"number\":470},\n" +
		"		{\"name\":\"MARSHALL ISLANDS\",\"alpha2\":\"MH\",\"alpha3\":\"MHL\",\"number\":584},\n" +
		"		{\"name\":\"MARTINIQUE\",\"alpha2\":\"MQ\",\"alpha3\":\"MTQ\",\"number\":474},\n" +
		"		{\"name\":\"MAURITANIA\",\"alpha2\":\"MR\",\"alpha3\":\"MRT\",\"number\":478},\n" +
		"		{\"name\":\"MAURITIUS\",\"alpha2\":\"MU\",\"alpha3\":\"MUS\",\"number\":480},\n" +
		"		{\"name\":\"MAYOTTE\",\"alpha2\":\"YT\",\"alpha3\":\"MYT\",\"number\":175},\n" +
		"		{\"name\":\"MEXICO\",\"alpha2\":\"MX\",\"alpha3\":\"MEX\",\"number\":484},\n" +
		"		{\"name\":\"FEDERATED STATES OF MICRONESIA\",\"alpha2\":\"FM\",\"alpha3\":\"FSM\",\"number\":583},\n" +
		"		{\"name\":\"REPUBLIC OF MOLDOVA\",\"alpha2\":\"MD\",\"alpha3\":\"MDA\",\"number\":498},\n" +
		"		{\"name\":\"MONACO\",\"alpha2\":\"MC\",\"alpha3\":\"MCO\",\"number\":492},\n" +
		"		{\"name\":\"MONGOLIA\",\"alpha2\":\"MN\",\"alpha3\":\"MNG\",\"number\":496},\n" +
		"		{\"name\":\"MONTSERRAT\",\"alpha2\":\"MS\",\"alpha3\":\"MSR\",\"number\":500},\n" +
		"		{\"name\":\"MOROCCO\",\"alpha2\":\"MA\",\"alpha3\":\"MAR\",\"number\":504},\n" +
		"		{\"name\":\"MOZAMBIQUE\",\"alpha2\":\"MZ\",\"alpha3\":\"MOZ\",\"number\":508},\n" +
		"		{\"name\":\"MYANMAR\",\"alpha2\":\"MM\",\"alpha3\":\"MMR\",\"number\":104},\n" +
		"		{\"name\":\"NAMIBIA\",\"alpha2\":\"NA\",\"alpha3\":\"NAM\",\"number\":516},\n" +
		"		{\"name\":\"NAURU\",\"alpha2\":\"NR\",\"alpha3\":\"NRU\",\"number\":520},\n" +
		"		{\"name\":\"NEPAL\",\"alpha2\":\"NP\",\"alpha3\":\"NPL\",\"number\":524},\n" +
		"		{\"name\":\"NETHERLANDS\",\"alpha2\":\"NL\",\"alpha3\":\"NLD\",\"number\":528},\n" +
		"		{\"name\":\"NETHERLANDS ANTILLES\",\"alpha2\":\"AN\",\"alpha3\":\"ANT\",\"number\":530},\n" +
		"		{\"name\":\"NEW CALEDONIA\",\"alpha2\":\"NC\",\"alpha3\":\"NCL\",\"number\":540},\n" +
		"		{\"name\":\"NEW ZEALAND\",\"alpha2\":\"NZ\",\"alpha3\":\"NZL\",\"number\":554},\n" +
		"		{\"name\":\"NICARAGUA\",\"alpha2\":\"NI\",\"alpha3\":\"NIC\",\"number\":558},\n" +
		"		{\"name\":\"NIGER\",\"alpha2\":\"NE\",\"alpha3\":\"NER\",\"number\":562},\n" +
		"		{\"name\":\"NIGERIA\",\"alpha2\":\"NG\",\"alpha3\":\"NGA\",\"number\":566},\n" +
		"		{\"name\":\"NIUE\",\"alpha2\":\"NU\",\"alpha3\":\"NIU\",\"number\":570},\n" +
		"		{\"name\":\"NORFOLK ISLAND\",\"alpha2\":\"NF\",\"alpha3\":\"NFK\",\"number\":574},\n" +
		"		{\"name\":\"NORTHERN MARIANA ISLANDS\",\"alpha2\":\"MP\",\"alpha3\":\"MNP\",\"number\":580},\n" +
		"		{\"name\":\"NORWAY\",\"alpha2\":\"NO\",\"alpha3\":\"NOR\",\"number\":578},\n" +
		"		{\"name\":\"OMAN\",\"alpha2\":\"OM\",\"alpha3\":\"OMN\",\"number\":512},\n" +
		"		{\"name\":\"PAKISTAN\",\"alpha2\":\"PK\",\"alpha3\":\"PAK\",\"number\":586},\n" +
		"		{\"name\":\"PALAU\",\"alpha2\":\"PW\",\"alpha3\":\"PLW\",\"number\":585},\n" +
		"		{\"name\":\"PALESTINIAN TERRITORY\",\"alpha2\":\"PS\",\"alpha3\":\"PSE\",\"number\":275},\n" +
		"		{\"name\":\"PANAMA\",\"alpha2\":\"PA\",\"alpha3\":\"PAN\",\"number\":591},\n" +
		"		{\"name\":\"PAPUA NEW GUINEA\",\"alpha2\":\"PG\",\"alpha3\":\"PNG\",\"number\":598},\n" +
		"		{\"name\":\"PARAGUAY\",\"alpha2\":\"PY\",\"alpha3\":\"PRY\",\"number\":600},\n" +
		"		{\"name\":\"PERU\",\"alpha2\":\"PE\",\"alpha3\":\"PER\",\"number\":604},\n" +
		"		{\"name\":\"PHILIPPINES\",\"alpha2\":\"PH\",\"alpha3\":\"PHL\",\"number\":608},\n" +
		"		{\"name\":\"PITCAIRN\",\"alpha2\":\"PN\",\"alpha3\":\"PCN\",\"number\":612},\n" +
		"		{\"name\":\"POLAND\",\"alpha2\":\"PL\",\"alpha3\":\"POL\",\"number\":616},\n" +
		"		{\"name\":\"PORTUGAL\",\"alpha2\":\"PT\",\"alpha3\":\"PRT\",\"number\":620},\n" +
		"		{\"name\":\"PUERTO RICO\",\"alpha2\":\"PR\",\"alpha3\":\"PRI\",\"number\":630},\n" +
		"		{\"name\":\"QATAR\",\"alpha2\":\"QA\",\"alpha3\":\"QAT\",\"number\":634},\n" +
		"		{\"name\":\"REUNION\",\"alpha2\":\"RE\",\"alpha3\":\"REU\",\"number\":638},\n" +
		"		{\"name\":\"ROMANIA\",\"alpha2\":\"RO\",\"alpha3\":\"ROU\",\"number\":642},\n" +
		"		{\"name\":\"RUSSIAN FEDERATION\",\"alpha2\":\"RU\",\"alpha3\":\"RUS\",\"number\":643},\n" +
		"		{\"name\":\"RWANDA\",\"alpha2\":\"RW\",\"alpha3\":\"RWA\",\"number\":646},\n" +
		"		{\"name\":\"SAINT HELENA\",\"alpha2\":\"SH\",\"alpha3\":\"SHN\",\"number\":654},\n" +
		"		{\"name\":\"SAINT KITTS AND NEVIS\",\"alpha2\":\"KN\",\"alpha3\":\"KNA\",\"number\":659},\n" +
		"		{\"name\":\"SAINT LUCIA\",\"alpha2\":\"LC\",\"alpha3\":\"LCA\",\"number\":662},\n" +
		"		{\"name\":\"SAINT PIERRE AND MIQUELON\",\"alpha2\":\"PM\",\"alpha3\":\"SPM\",\"number\":666},\n" +
		"		{\"name\":\"SAINT VINCENT AND THE GRENADINES\",\"alpha2\":\"VC\",\"alpha3\":\"VCT\",\"number\":670},\n" +
		"		{\"name\":\"SAMOA\",\"alpha2\":\"WS\",\"alpha3\":\"WSM\",\"number\":882},\n" +
		"		{\"name\":\"SAN MARINO\",\"alpha2\":\"SM\",\"alpha3\":\"SMR\",\"number\":674},\n" +
		"		{\"name\":\"SAO TOME AND PRINCIPE\",\"alpha2\":\"ST\",\"alpha3\":\"STP\",\"number\":678},\n" +
		"		{\"name\":\"SAUDI ARABIA\",\"alpha2\":\"SA\",\"alpha3\":\"SAU\",\"number\":682},\n" +
		"		{\"name\":\"SENEGAL\",\"alpha2\":\"SN\",\"alpha3\":\"SEN\",\"number\":686},\n" +
		"		{\"name\":\"SERBIA AND MONTENEGRO\",\"alpha2\":\"CS\",\"alpha3\":\"SCG\",\"number\":891},\n" +
		"		{\"name\":\"SEYCHELLES\",\"alpha2\":\"SC\",\"alpha3\":\"SYC\",\"number\":690},\n" +
		"		{\"name\":\"SIERRA LEONE\",\"alpha2\":\"SL\",\"alpha3\":\"SLE\",\"number\":694},\n" +
		"		{\"name\":\"SINGAPORE\",\"alpha2\":\"SG\",\"alpha3\":\"SGP\",\"number\":702},\n" +
		"		{\"name\":\"SLOVAKIA\",\"alpha2\":\"SK\",\"alpha3\":\"SVK\",\"number\":703},\n" +
		"		{\"name\":\"SLOVENIA\",\"alpha2\":\"SI\",\"alpha3\":\"SVN\",\"number\":705},\n" +
		"		{\"name\":\"SOLOMON ISLANDS\",\"alpha2\":\"SB\",\"alpha3\":\"SLB\",\"number\":90},\n" +
		"		{\"name\":\"SOMALIA\",\"alpha2\":\"SO\",\"alpha3\":\"SOM\",\"number\":706},\n" +
		"		{\"name\":\"SOUTH AFRICA\",\"alpha2\":\"ZA\",\"alpha3\":\"ZAF\",\"number\":710},\n" +
		"		{\"name\":\"SOUTH GEORGIA AND THE SOUTH SANDWICH ISLANDS\",\"alpha2\":\"GS\",\"alpha3\":\"SGS\",\"number\":239},\n" +
		"		{\"name\":\"SPAIN\",\"alpha2\":\"ES\",\"alpha3\":\"ESP\",\"number\":724},\n" +
		"		{\"name\":\"SRI LANKA\",\"alpha2\":\"LK\",\"alpha3\":\"LKA\",\"number\":144},\n" +
		"		{\"name\":\"SUDAN\",\"alpha2\":\"SD\",\"alpha3\":\"SDN\",\"number\":736},\n" +
		"		{\"name\":\"SURINAME\",\"alpha2\":\"SR\",\"alpha3\":\"SUR\",\"number\":740},\n" +
		"		{\"name\":\"SVALBARD AND JAN MAYEN ISLANDS\",\"alpha2\":\"SJ\",\"alpha3\":\"SJM\",\"number\":744},\n" +
		"		{\"name\":\"SWAZILAND\",\"alpha2\":\"SZ\",\"alpha3\":\"SWZ\",\"number\":748},\n" +
		"		{\"name\":\"SWEDEN\",\"alpha2\":\"SE\",\"alpha3\":\"SWE\",\"number\":752},\n" +
		"		{\"name\":\"SWITZERLAND\",\"alpha2\":\"CH\",\"alpha3\":\"CHE\",\"number\":756},\n" +
		"		{\"name\":\"SYRIAN ARAB REPUBLIC\",\"alpha2\":\"SY\",\"alpha3\":\"SYR\",\"number\":760},\n" +
		"		{\"name\":\"TAIWAN\",\"alpha2\":\"TW\",\"alpha3\":\"TWN\",\"number\":158},\n" +
		"		{\"name\":\"TAJIKISTAN\",\"alpha2\":\"TJ\",\"alpha3\":\"TJK\",\"number\":762},\n" +
		"		{\"name\":\"UNITED REPUBLIC OF TANZANIA\",\"alpha2\":\"TZ\",\"alpha3\":\"TZA\",\"number\":834},\n" +
		"		{\"name\":\"THAILAND\",\"alpha2\":\"TH\",\"alpha3\":\"THA\",\"number\":764},\n" +
		"		{\"name\":\"TIMOR-LESTE\",\"alpha2\":\"TL\",\"alpha3\":\"TLS\",\"number\":626},\n" +
		"		{\"name\":\"TOGO\",\"alpha2\":\"TG\",\"alpha3\":\"TGO\",\"number\":768},\n" +
		"		{\"name\":\"TOKELAU\",\"alpha2\":\"TK\",\"alpha3\":\"TKL\",\"number\":772},\n" +
		"		{\"name\":\"TONGA\",\"alpha2\":\"TO\",\"alpha3\":\"TON\",\"number\":776},\n" +
		"		{\"name\":\"TRINIDAD AND TOBAGO\",\"alpha2\":\"TT\",\"alpha3\":\"TTO\",\"number\":780},\n" +
		"		{\"name\":\"TUNISIA\",\"alpha2\":\"TN\",\"alpha3\":\"TUN\",\"number\":788},\n" +
		"		{\"name\":\"TURKEY\",\"alpha2\":\"TR\",\"alpha3\":\"TUR\",\"number\":792},\n" +
		"		{\"name\":\"TURKMENISTAN\",\"alpha2\":\"TM\",\"alpha3\":\"TKM\",\"number\":795},\n" +
		"		{\"name\":\"TURKS AND CAICOS ISLANDS\",\"alpha2\":\"TC\",\"alpha3\":\"TCA\",\"number\":796},\n" +
		"		{\"name\":\"TUVALU\",\"alpha2\":\"TV\",\"alpha3\":\"TUV\",\"number\":798},\n" +
		"		{\"name\":\"UGANDA\",\"alpha2\":\"UG\",\"alpha3\":\"UGA\",\"number\":800},\n" +
		"		{\"name\":\"UKRAINE\",\"alpha2\":\"UA\",\"alpha3\":\"UKR\",\"number\":804},\n" +
		"		{\"name\":\"UNITED ARAB EMIRATES\",\"alpha2\":\"AE\",\"alpha3\":\"ARE\",\"number\":784},\n" +
		"		{\"name\":\"UNITED KINGDOM\",\"alpha2\":\"GB\",\"alpha3\":\"GBR\",\"number\":826},\n" +
		"		{\"name\":\"UNITED STATES\",\"alpha2\":\"US\",\"alpha3\":\"USA\",\"number\":840},\n" +
		"		{\"name\":\"UNITED STATES MINOR OUTLYING ISLANDS\",\"alpha2\":\"UM\",\"alpha3\":\"UMI\",\"number\":581},\n" +
		"		{\"name\":\"URUGUAY\",\"alpha2\":\"UY\",\"alpha3\":\"URY\",\"number\":858},\n" +
		"		{\"name\":\"UZBEKISTAN\",\"alpha2\":\"UZ\",\"alpha3\":\"UZB\",\"number\":860},\n" +
		"		{\"name\":\"VANUATU\",\"alpha2\":\"VU\",\"alpha3\":\"VUT\",\"number\":548},\n" +
		"		{\"name\":\"VATICAN CITY STATE (HOLY SEE)\",\"alpha2\":\"VA\",\"alpha3\":\"VAT\",\"number\":336},\n" +
		"		{\"name\":\"VENEZUELA\",\"alpha2\":\"VE\",\"alpha3\":\"VEN\",\"number\":862},\n" +
		"		{\"name\":\"VIET NAM\",\"alpha2\":\"VN\",\"alpha3\":\"VNM\",\"number\":704},\n" +
		"		{\"name\":\"VIRGIN ISLANDS (BRITISH)\",\"alpha2\":\"VG\",\"alpha3\":\"VGB\",\"number\":92},\n" +
		"		{\"name\":\"VIRGIN ISLANDS (U.S.)\",\"alpha2\":\"VI\",\"alpha3\":\"VIR\",\"number\":850},\n" +
		"		{\"name\":\"WALLIS AND FUTUNA ISLANDS\",\"alpha2\":\"WF\",\"alpha3\":\"WLF\",\"number\":876},\n" +
		"		{\"name\":\"WESTERN SAHARA\",\"alpha2\":\"EH\",\"alpha3\":\"ESH\",\"number\":732},\n" +
		"		{\"name\":\"YEMEN\",\"alpha2\":\"YE\",\"alpha3\":\"YEM\",\"number\":887},\n" +
		"		{\"name\":\"ZAMBIA\",\"alpha2\":\"ZM\",\"alpha3\":\"ZMB\",\"number\":894},\n" +
		"		{\"name\":\"ZIMBABWE\",\"alpha2\":\"ZW\",\"alpha3\":\"ZWE\",\"number\":716}\n" +
		"	]\n" +
		"}";

	/**
	 * Country name as written in the table, which uses uppercase throughout, for example "CANADA"
	 * or "COTE D'IVOIRE".
	 */
	private String mName;
	/**
	 * Two-letter code; getCountries fills it from the "alpha2" key, for example "CA" for CANADA.
	 */
	private String mAbbreviation1;
	/**
	 * Three-letter code; getCountries fills it from the "alpha3" key, for example "CAN" for
	 * CANADA.
	 */
	private String mAbbreviation2;
	/**
	 * Numeric code; getCountries fills it from the "number" key after narrowing the parsed double
	 * to an int, for example 124.0 becomes 124 for CANADA.
	 */
	private int mCode;


	/**
	 * Stores the four values exactly as passed, with no validation. Argument order decides which
	 * getter returns which code: getCountries passes alpha2 second and alpha3 third, so
	 * getAbbreviation1 gives the two-letter code and getAbbreviation2 the three-letter one.
	 * Swapping these arguments in a caller would silently swap the two getters' results.
	 */
	public Country(String name, String abbreviation1, String abbreviation2, int code)
	{
		// The String references are kept directly; String is immutable, so later changes by the
		// caller cannot alter what this object returns.
		mName = name;
		mAbbreviation1 = abbreviation1;
		mAbbreviation2 = abbreviation2;
		// No range check, so zero, negative or duplicate codes are accepted as given. In the
		// embedded table every entry has its own positive number.
		mCode = code;
	}


	/**
	 * Returns the stored name unchanged. For objects from getCountries it keeps the table's
	 * uppercase spelling, so any mixed-case display needs its own conversion.
	 */
	public String getName()
	{
		return mName;
	}


	/**
	 * Returns the code stored from the constructor's second argument. For objects from
	 * getCountries this is the "alpha2" value, for example "GB" for UNITED KINGDOM.
	 */
	public String getAbbreviation1()
	{
		return mAbbreviation1;
	}


	/**
	 * Returns the code stored from the constructor's third argument. For objects from getCountries
	 * this is the "alpha3" value, for example "GBR" for UNITED KINGDOM.
	 */
	public String getAbbreviation2()
	{
		return mAbbreviation2;
	}


	/**
	 * Returns the numeric code as an int, for example 826 for UNITED KINGDOM. Leading zeros are
	 * not kept: AFGHANISTAN returns 4. Code that needs the three-digit form has to pad it, for
	 * example String.format("%03d", 4) gives "004".
	 */
	public int getCode()
	{
		return mCode;
	}


	/**
	 * Builds a new list on every call by parsing COUNTRY_LIST again, so a caller that needs the
	 * list often can keep one result instead of calling repeatedly. The returned list is never
	 * null: it is empty when the array cannot be extracted or holds no maps. Otherwise it holds
	 * one Country per array entry, in table order. The list and its Country objects are new on
	 * each call, so one caller's changes never reach another.
	 */
	public static List<Country> getCountries()
	{
		// Created before any parsing so that every path, including the null and empty checks
		// below, ends at the single return with a non-null list.
		final List<Country> countryList = new ArrayList<>();
		// Asks the parser for the value stored under the "iso-codes" key, as text. The metadata
		// keys beside it are not read. A null result skips all further work.
		final String countriesString = ConnectionMessageParser.getString(COUNTRY_LIST, "iso-codes");

		// On null, control goes straight to the return, giving an empty list instead of an error.
		if (countriesString != null)
		{
			// Turns the array text into one map per entry, keyed by the JSON field names.
			// LinkedTreeMap is used as a raw type here, so every value comes back as Object and
			// must be cast in the loop.
			final List<LinkedTreeMap> countryList1 = ConnectionMessageParser.getList(countriesString);

			// A null result and an empty list both lead to an empty return. The isEmpty test only
			// skips a loop that would add nothing anyway.
			if (countryList1 != null && !countryList1.isEmpty())
			{
				// Builds one Country per map, keeping list order. Worked example: the map for the
				// CANADA entry gives name "CANADA", alpha2 "CA", alpha3 "CAN" and number 124.0,
				// which intValue turns into 124. If a map lacks "number", unboxing null throws
				// NullPointerException; if a value has another type, the cast throws
				// ClassCastException. Either way the whole call ends with no partial list
				// returned. A missing name or code just stores null. intValue truncates toward
				// zero, so a fractional number would lose its fraction.
				for (LinkedTreeMap country : countryList1)
				{
					// Gson parses JSON numbers as Double
					countryList.add(new Country((String)country.get("name"),
												(String)country.get("alpha2"),
												(String)country.get("alpha3"),
												((Double)country.get("number")).intValue()));
				}
			}
		}

		// Returns a plain ArrayList that now belongs to the caller, who may add, remove or sort
		// entries. Later calls build their own list from COUNTRY_LIST again.
		return countryList;
	}
}
