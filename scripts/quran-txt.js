// Writes the app's quran.txt asset from the npm package quran-json (dist/quran.json):
// a "S|number|name|type|count" header line per surah, then one line per ayah.
const fs = require('fs');
const chapters = require('quran-json/dist/quran.json');
const out = [];
for (const c of chapters) {
  out.push(['S', c.id, c.name, c.type === 'medinan' ? 'Medinan' : 'Meccan', c.total_verses].join('|'));
  for (const v of c.verses) out.push(v.text);
}
fs.writeFileSync(process.argv[2], out.join('\n') + '\n');
