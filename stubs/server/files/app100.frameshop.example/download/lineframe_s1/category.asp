<?xml version="1.0" encoding="UTF-8"?>
<categories>
  <category><name>심플 라인</name><code>simple</code><type>line</type></category>
</categories>
