<?xml version="1.0" encoding="UTF-8"?>
<categories>
  <category><name>솔리드</name><code>solid</code><type>solid</type></category>
</categories>
