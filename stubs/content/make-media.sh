#!/bin/sh
# Makes the test media of assets/ and stubs/content/ (sine tones, no downloads).
# Documentation of how the files were made; the build does not run it.
# Needs: apt-get install -y sox lame libsox-fmt-mp3 id3v2
set -e
cd "$(dirname "$0")/../.."          # repository root
ASSETS=assets
CONTENT=stubs/content
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT

# tone FILE FREQ SECONDS [lame tag options...]
# mono 22050 Hz sine, CBR 32 kbps mp3 (sox -D: no dither, so the output is the same every run)
tone() {
    out=$1; freq=$2; secs=$3; shift 3
    sox -D -n -r 22050 -c 1 -b 16 "$TMP/t.wav" synth "$secs" sine "$freq" vol 0.5
    lame --quiet -b 32 --cbr -m m "$@" "$TMP/t.wav" "$out"
}

tone $ASSETS/kum_sarkisi.mp3    440 3 --add-id3v2 --tt "Kum Sarkisi"    --ta "Test Artist A" --tl "Asset Album" --ty 2001
tone $ASSETS/deniz_sarkisi.mp3  494 3 --add-id3v2 --tt "Deniz Sarkisi"  --ta "Test Artist B" --tl "Asset Album" --ty 2002
tone $ASSETS/ruzgar_sarkisi.mp3 523 3 --add-id3v2 --tt "Ruzgar Sarkisi" --ta "Test Artist C" --tl "Asset Album" --ty 2003

tone $CONTENT/yol_sarkisi.mp3   587 3 --add-id3v2 --tt "Yol Sarkisi" --ta "Server Artist" --tl "Server Album" --ty 2010
tone $CONTENT/dag_sarkisi.mp3   659 3 --add-id3v2 --tt "Dag Sarkisi" --ta "Server Artist" --tl "Server Album" --ty 2011
# no tag options: lame writes no ID3 tag at all; id3v2 -D removes any that might be there
tone $CONTENT/untagged.mp3      698 2
id3v2 -D $CONTENT/untagged.mp3 >/dev/null

tone $CONTENT/episode1.mp3      784 2 --add-id3v2 --tt "Bolum 1" --ta "Podcast Host" --tl "Test Podcast" --ty 2020
tone $CONTENT/episode2.mp3      880 3 --add-id3v2 --tt "Bolum 2" --ta "Podcast Host" --tl "Test Podcast" --ty 2020
tone $CONTENT/episode3.mp3      988 4 --add-id3v2 --tt "Bolum 3" --ta "Podcast Host" --tl "Test Podcast" --ty 2020

# stream sources: ID3v2 only, so no ID3v1 trailer lands in the middle of the looped stream
mkdir -p $CONTENT/stream
tone $CONTENT/stream/canli_1.mp3 330 4 --id3v2-only --tt "Canli Yayin Bir" --ta "Radio Host"
tone $CONTENT/stream/canli_2.mp3 392 4 --id3v2-only --tt "Canli Yayin Iki" --ta "Radio Host"

# item N: an RSS <item> for episodeN.mp3 with its real byte size
item() {
    n=$1
    len=$(stat -c %s $CONTENT/episode$n.mp3)
    cat <<ITEM
    <item>
      <title>Bolum $n</title>
      <description>Test episode $n</description>
      <enclosure url="http://localhost:8765/episode$n.mp3" type="audio/mpeg" length="$len"/>
    </item>
ITEM
}

# feed ID A B: feed_ID.xml with episodes A and B
feed() {
    {
        echo '<?xml version="1.0" encoding="UTF-8"?>'
        echo '<rss version="2.0">'
        echo '  <channel>'
        echo "    <title>Test Podcast $1</title>"
        echo '    <link>http://localhost:8765/</link>'
        echo "    <description>Test feed $1</description>"
        item $2
        item $3
        echo '  </channel>'
        echo '</rss>'
    } > $CONTENT/feed_$1.xml
}

feed 605155 1 2
feed 605157 2 3
feed 605159 1 3
