<?xml version="1.0" encoding="UTF-8"?>
<categories>
  <category><name>캔버스 8x10</name><code>canvas_8x10</code></category>
</categories>
