<?xml version="1.0" encoding="UTF-8"?>
<products>
  <product>
    <name>캔버스 원</name>
    <category>canvas_8x10</category>
    <version>1</version>
    <size>8x10</size>
    <origin_price>40000</origin_price>
    <sale_price>32000</sale_price>
    <item code="canvas_one" xml="canvas_one.xml" background="canvas_one.png" thumb="canvas_one.png"/>
  </product>
</products>
